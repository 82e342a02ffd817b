/*
 * Describes one resource entry: counts, sizes and Arch bound as child elements, and an image name
 * bound as an XML attribute. JAXB reads and writes all of them through the fields.
 */
package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", propOrder = {
    "instances",
    "cpu",
    "mem",
    "disk",
    "arch"
})
public class ResourceType {

    @XmlElement(name = "Instances")
    protected int instances;
    @XmlElement(name = "CPU")
    protected int cpu;
    // MEM and Disk bind to float, so a fractional value such as 1.5 is kept, and an absent element
    // reads as 0.0.
    @XmlElement(name = "MEM")
    protected float mem;
    @XmlElement(name = "Disk")
    protected float disk;
    @XmlElement(name = "Arch", required = true)
    protected String arch;
    // With no name given, the attribute takes the field name, image, and the field stays null when
    // the attribute is missing.
    @XmlAttribute
    protected String image;

    public int getInstances() {
        return instances;
    }

    public void setInstances(int value) {
        this.instances = value;
    }

    public int getCPU() {
        return cpu;
    }

    public void setCPU(int value) {
        this.cpu = value;
    }

    public float getMEM() {
        return mem;
    }

    public void setMEM(float value) {
        this.mem = value;
    }

    public float getDisk() {
        return disk;
    }

    public void setDisk(float value) {
        this.disk = value;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String value) {
        this.arch = value;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String value) {
        this.image = value;
    }

}
