package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Limits of the cloud resources the service may use at once (cores, memory in GB), and the
 * optional pool of static VMs created at start.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourcesType", propOrder = {
    "maxCores",
    "maxMemory",
    "staticPool"
})
public class ResourcesType {

    @XmlElement(name = "MaxCores")
    protected int maxCores;
    @XmlElement(name = "MaxMemory")
    protected float maxMemory;
    // Null when the file has no static pool.
    @XmlElement(name = "StaticPool")
    protected StaticPoolType staticPool;

    public int getMaxCores() {
        return maxCores;
    }

    public float getMaxMemory() {
        return maxMemory;
    }

    public StaticPoolType getStaticPool() {
        return staticPool;
    }

}
