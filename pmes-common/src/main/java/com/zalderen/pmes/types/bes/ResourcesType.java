/*
 * JAXB binding of a job's resource requirements: an operating system, a CPU architecture and five
 * RangeValueType limits, each of which may hold exact values and ranges. All elements are
 * optional, so every getter returns null when the element was absent or never set, unlike the
 * lazily created lists inside RangeValueType; callers check for null before reading exact or range
 * values. propOrder fixes the XML element order and must name each field exactly.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Resources_Type complex type.
 *
 * <pre>
 * &lt;complexType name="Resources_Type">
 *   &lt;sequence>
 *     &lt;element name="OperatingSystem" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}OperatingSystem_Type" minOccurs="0"/>
 *     &lt;element name="CPUArchitecture" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}CPUArchitecture_Type" minOccurs="0"/>
 *     &lt;element name="IndividualCPUTime" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}RangeValue_Type" minOccurs="0"/>
 *     &lt;element name="IndividualCPUCount" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}RangeValue_Type" minOccurs="0"/>
 *     &lt;element name="IndividualPhysicalMemory" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}RangeValue_Type" minOccurs="0"/>
 *     &lt;element name="IndividualDiskSpace" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}RangeValue_Type" minOccurs="0"/>
 *     &lt;element name="TotalCPUCount" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}RangeValue_Type" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 *
 * The generators use OperatingSystem's description as the VM image, IndividualCPUTime as the wall
 * clock limit and TotalCPUCount's range as the minimum and maximum number of VMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resources_Type", propOrder = {
    "operatingSystem",
    "cpuArchitecture",
    "individualCPUTime",
    "individualCPUCount",
    "individualPhysicalMemory",
    "individualDiskSpace",
    "totalCPUCount"
})
public class ResourcesType {

    @XmlElement(name = "OperatingSystem")
    protected OperatingSystemType operatingSystem;
    @XmlElement(name = "CPUArchitecture")
    protected CPUArchitectureType cpuArchitecture;
    // For the wall clock limit the generators put the value in this RangeValueType, as an exact
    // value or a range.
    @XmlElement(name = "IndividualCPUTime")
    protected RangeValueType individualCPUTime;
    @XmlElement(name = "IndividualCPUCount")
    protected RangeValueType individualCPUCount;
    @XmlElement(name = "IndividualPhysicalMemory")
    protected RangeValueType individualPhysicalMemory;
    @XmlElement(name = "IndividualDiskSpace")
    protected RangeValueType individualDiskSpace;
    // A range from 1 to 4 here asks for between one and four VMs.
    @XmlElement(name = "TotalCPUCount")
    protected RangeValueType totalCPUCount;

    public OperatingSystemType getOperatingSystem() {
        return operatingSystem;
    }

    // Setting null removes the element from the marshalled output, since JAXB leaves out null
    // fields that are not nillable.
    public void setOperatingSystem(OperatingSystemType value) {
        this.operatingSystem = value;
    }

    // The getter and setter spell CPU in capitals while the field is cpuArchitecture; with field
    // access only the field name counts for propOrder.
    public CPUArchitectureType getCPUArchitecture() {
        return cpuArchitecture;
    }

    public void setCPUArchitecture(CPUArchitectureType value) {
        this.cpuArchitecture = value;
    }

    public RangeValueType getIndividualCPUTime() {
        return individualCPUTime;
    }

    public void setIndividualCPUTime(RangeValueType value) {
        this.individualCPUTime = value;
    }

    public RangeValueType getIndividualCPUCount() {
        return individualCPUCount;
    }

    public void setIndividualCPUCount(RangeValueType value) {
        this.individualCPUCount = value;
    }

    public RangeValueType getIndividualPhysicalMemory() {
        return individualPhysicalMemory;
    }

    public void setIndividualPhysicalMemory(RangeValueType value) {
        this.individualPhysicalMemory = value;
    }

    public RangeValueType getIndividualDiskSpace() {
        return individualDiskSpace;
    }

    public void setIndividualDiskSpace(RangeValueType value) {
        this.individualDiskSpace = value;
    }

    public RangeValueType getTotalCPUCount() {
        return totalCPUCount;
    }

    // Replaces the whole range value; to add a range to an existing one, append to
    // getTotalCPUCount().getRange() instead.
    public void setTotalCPUCount(RangeValueType value) {
        this.totalCPUCount = value;
    }

}
