package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The RESOURCES section of the configuration: the cloud the jobs run on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESOURCESType", propOrder = {
    "cloud"
})
public class RESOURCESType {

    @XmlElement(name = "CLOUD", required = true)
    protected CLOUDType cloud;

    public CLOUDType getCLOUD() {
        return cloud;
    }

}
