package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Directory on the VMs under which each job gets its temporary directory, and whether it is a
 * disk shared between the VMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkingDirType", propOrder = {
    "path",
    "shared"
})
public class WorkingDirType {

    @XmlElement(name = "Path", required = true)
    protected String path;
    // Primitive: an absent element reads as false.
    @XmlElement(name = "Shared")
    protected boolean shared;

    public String getPath() {
        return path;
    }

    public boolean isShared() {
        return shared;
    }

}
