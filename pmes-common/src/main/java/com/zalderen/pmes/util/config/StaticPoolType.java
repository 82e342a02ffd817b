package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The static VM pool: the resources to create at start and how the pool is run (threads that
 * create and destroy its VMs, seconds between readiness checks, and the owner and name under
 * which its VMs are looked up at the provider). The optional settings read as 0 or null when
 * absent, and the loader then keeps its defaults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaticPoolType", propOrder = {
    "threads",
    "checkRate",
    "owner",
    "vMsName",
    "resource"
})
public class StaticPoolType {

    @XmlElement(name = "Threads")
    protected int threads;
    @XmlElement(name = "CheckRate")
    protected int checkRate;
    @XmlElement(name = "Owner")
    protected String owner;
    @XmlElement(name = "VMsName")
    protected String vMsName;
    @XmlElement(name = "Resource")
    protected List<ResourceType> resource;

    public int getThreads() {
        return threads;
    }

    public int getCheckRate() {
        return checkRate;
    }

    public String getOwner() {
        return owner;
    }

    public String getVMsName() {
        return vMsName;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<ResourceType> getResource() {
        if (resource == null) {
            resource = new ArrayList<ResourceType>();
        }
        return this.resource;
    }

}
