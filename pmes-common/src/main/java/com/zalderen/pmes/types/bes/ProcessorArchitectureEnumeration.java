package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessorArchitectureEnumeration, the JSDL names of CPU architectures. The XML
 * text is the lower case name, e.g. "x86_64" for X_86_64.
 */
@XmlType(name = "ProcessorArchitectureEnumeration")
@XmlEnum
public enum ProcessorArchitectureEnumeration {

    @XmlEnumValue("sparc")
    SPARC("sparc"),
    @XmlEnumValue("powerpc")
    POWERPC("powerpc"),
    @XmlEnumValue("x86")
    X_86("x86"),
    @XmlEnumValue("x86_32")
    X_86_32("x86_32"),
    @XmlEnumValue("x86_64")
    X_86_64("x86_64"),
    @XmlEnumValue("parisc")
    PARISC("parisc"),
    @XmlEnumValue("mips")
    MIPS("mips"),
    @XmlEnumValue("ia64")
    IA_64("ia64"),
    @XmlEnumValue("arm")
    ARM("arm"),
    @XmlEnumValue("other")
    OTHER("other");
    private final String value;

    ProcessorArchitectureEnumeration(String v) {
        value = v;
    }

    /**
     * The JSDL name, e.g. "x86_64", as VMs and the configuration spell an architecture.
     */
    public String value() {
        return value;
    }

}
