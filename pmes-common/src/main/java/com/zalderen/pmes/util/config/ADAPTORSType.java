package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data stagers: the folder on the VMs holding the storage client jars, and one adaptor per
 * staging protocol.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADAPTORSType", propOrder = {
    "clientsInstallPath",
    "adaptor"
})
public class ADAPTORSType {

    @XmlElement(name = "ClientsInstallPath")
    protected String clientsInstallPath;
    @XmlElement(name = "Adaptor", required = true)
    protected List<AdaptorType> adaptor;

    public String getClientsInstallPath() {
        return clientsInstallPath;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<AdaptorType> getAdaptor() {
        if (adaptor == null) {
            adaptor = new ArrayList<AdaptorType>();
        }
        return this.adaptor;
    }

}
