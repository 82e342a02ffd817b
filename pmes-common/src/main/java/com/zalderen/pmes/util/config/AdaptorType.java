package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps a staging protocol (as in a data staging's Protocol attribute, e.g. ftp) to the class of
 * the data stager that handles it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdaptorType", propOrder = {
    "protocol",
    "implementation"
})
public class AdaptorType {

    @XmlElement(name = "Protocol", required = true)
    protected String protocol;
    @XmlElement(name = "Implementation", required = true)
    protected String implementation;

    public String getProtocol() {
        return protocol;
    }

    public String getImplementation() {
        return implementation;
    }

}
