package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * COMPSs runtime settings: where it is installed on the VMs, its working directory, the cloud
 * connector it is given, the monitor refresh frequency, an optional master VM size and the
 * services it may call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPSsType", propOrder = {
    "location",
    "workingDir",
    "connector",
    "monitorFreq",
    "master",
    "services"
})
public class COMPSsType {

    @XmlElement(name = "Location")
    protected String location;
    @XmlElement(name = "WorkingDir")
    protected String workingDir;
    @XmlElement(name = "Connector")
    protected String connector;
    // Primitive: an absent element reads as 0, which the loader treats as unset.
    @XmlElement(name = "MonitorFreq")
    protected int monitorFreq;
    @XmlElement(name = "Master")
    protected MasterType master;
    @XmlElement(name = "Services")
    protected ServicesType services;

    public String getLocation() {
        return location;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getConnector() {
        return connector;
    }

    public int getMonitorFreq() {
        return monitorFreq;
    }

    public MasterType getMaster() {
        return master;
    }

    public ServicesType getServices() {
        return services;
    }

}
