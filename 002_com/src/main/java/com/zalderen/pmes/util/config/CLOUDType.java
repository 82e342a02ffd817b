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

    public void setConnectors(ConnectorsType value) {
        this.connectors = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public int getMaxVMCreationTime() {
        return maxVMCreationTime;
    }

    public void setMaxVMCreationTime(int value) {
        this.maxVMCreationTime = value;
    }

    public String getDeploymentPath() {
        return deploymentPath;
    }

    public void setDeploymentPath(String value) {
        this.deploymentPath = value;
    }

    public WorkingDirType getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(WorkingDirType value) {
        this.workingDir = value;
    }

    public ResourcesType getResources() {
        return resources;
    }

    public void setResources(ResourcesType value) {
        this.resources = value;
    }

}
