package com.zalderen.pmes.types.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A provider's VM plan: the instance types it offers (cores, memory and disk in GB, price per
 * hour, architecture) and the images its VMs can boot. Read from a plan file such as
 * <pre>
 * &lt;Templates>
 *   &lt;InstanceType name="small">&lt;Cores>1&lt;/Cores>&lt;Memory>2&lt;/Memory>&lt;Disk>10&lt;/Disk>
 *     &lt;Price>0.05&lt;/Price>&lt;Arch>x86_64&lt;/Arch>&lt;/InstanceType>
 *   &lt;Image name="debian" arch="x86_64"/>
 * &lt;/Templates>
 * </pre>
 * with {@code JAXBContext.newInstance(TemplatesType.class)}.
 */
@XmlRootElement(name = "Templates")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplatesType", propOrder = {
    "instanceType",
    "image"
})
public class TemplatesType {

    @XmlElement(name = "InstanceType")
    protected List<InstanceType> instanceType;
    @XmlElement(name = "Image")
    protected List<Image> image;

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<InstanceType> getInstanceType() {
        if (instanceType == null) {
            instanceType = new ArrayList<InstanceType>();
        }
        return this.instanceType;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<Image> getImage() {
        if (image == null) {
            image = new ArrayList<Image>();
        }
        return this.image;
    }

    /**
     * One instance type of the plan. The sizes are primitives, so an absent element reads as 0.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "InstanceType", propOrder = {
        "cores",
        "memory",
        "disk",
        "price",
        "arch"
    })
    public static class InstanceType {

        @XmlElement(name = "Cores")
        protected int cores;
        @XmlElement(name = "Memory")
        protected float memory;
        @XmlElement(name = "Disk")
        protected float disk;
        @XmlElement(name = "Price")
        protected float price;
        @XmlElement(name = "Arch")
        protected String arch;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        public int getCores() {
            return cores;
        }

        public float getMemory() {
            return memory;
        }

        public float getDisk() {
            return disk;
        }

        public float getPrice() {
            return price;
        }

        public String getArch() {
            return arch;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One image of the plan, by name, with the architecture it runs on.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Image")
    public static class Image {

        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "arch")
        protected String arch;

        public String getName() {
            return name;
        }

        public String getArch() {
            return arch;
        }
    }

}
