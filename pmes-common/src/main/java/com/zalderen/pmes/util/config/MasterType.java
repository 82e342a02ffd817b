package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Size of the COMPSs master VM. CPU, MEM and Disk are primitives, so a missing element reads as
 * 0, which the loader treats as unset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MasterType", propOrder = {
    "cpu",
    "mem",
    "disk",
    "arch"
})
public class MasterType {

    @XmlElement(name = "CPU")
    protected int cpu;
    @XmlElement(name = "MEM")
    protected float mem;
    @XmlElement(name = "Disk")
    protected float disk;
    @XmlElement(name = "Arch")
    protected String arch;

    public int getCPU() {
        return cpu;
    }

    public float getMEM() {
        return mem;
    }

    public float getDisk() {
        return disk;
    }

    public String getArch() {
        return arch;
    }

}
