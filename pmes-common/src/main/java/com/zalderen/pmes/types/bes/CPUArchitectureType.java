/*
 * JAXB binding that wraps one CPUArchitectureName element, whose text maps to a
 * ProcessorArchitectureEnumeration constant, e.g. x86_64 to X_86_64.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CPUArchitecture_Type complex type.
 *
 * <pre>
 * &lt;complexType name="CPUArchitecture_Type">
 *   &lt;sequence>
 *     &lt;element name="CPUArchitectureName" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}ProcessorArchitectureEnumeration"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CPUArchitecture_Type", propOrder = {
    "cpuArchitectureName"
})
public class CPUArchitectureType {

    // With field access JAXB reads this field directly, so the capitalized getter and setter names
    // do not shape the XML.
    @XmlElement(name = "CPUArchitectureName", required = true)
    protected ProcessorArchitectureEnumeration cpuArchitectureName;

    public ProcessorArchitectureEnumeration getCPUArchitectureName() {
        return cpuArchitectureName;
    }

    public void setCPUArchitectureName(ProcessorArchitectureEnumeration value) {
        this.cpuArchitectureName = value;
    }

}
