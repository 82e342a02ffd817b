package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Cloud settings: the providers' connectors, the VM user, the VM creation limit, where
 * applications are deployed on a VM, the jobs' working directory and the resource limits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CLOUDType", propOrder = {
    "connectors",
    "user",
    "maxVMCreationTime",
    "deploymentPath",
    "workingDir",
    "resources"
})
public class CLOUDType {

    @XmlElement(name = "Connectors", required = true)
    protected ConnectorsType connectors;
    @XmlElement(name = "User", required = true)
    protected String user;
    // Primitive: an absent element reads as 0, which the loader treats as unset.
    @XmlElement(name = "MaxVMCreationTime")
    protected int maxVMCreationTime;
    @XmlElement(name = "DeploymentPath")
    protected String deploymentPath;
    @XmlElement(name = "WorkingDir")
    protected WorkingDirType workingDir;
    @XmlElement(name = "Resources", required = true)
    protected ResourcesType resources;

    public ConnectorsType getConnectors() {
        return connectors;
    }

    public String getUser() {
        return user;
    }

    public int getMaxVMCreationTime() {
        return maxVMCreationTime;
    }

    public String getDeploymentPath() {
        return deploymentPath;
    }

    public WorkingDirType getWorkingDir() {
        return workingDir;
    }

    public ResourcesType getResources() {
        return resources;
    }

}
