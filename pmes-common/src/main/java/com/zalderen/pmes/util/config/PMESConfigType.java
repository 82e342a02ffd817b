/*
 * Holds the top-level sections of a PMES configuration document, one field per child element of
 * PMESConfig. Because of field access, JAXB fills and writes the fields directly, and the getters
 * and setters only read and replace those references.
 */
package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists field names, not element names, and fixes the order of child elements on output.
 * A renamed field must be renamed here too, or JAXBContext creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PMESConfigType", propOrder = {
    "pmes",
    "resources",
    "compSs",
    "accounting",
    "adaptors"
})
public class PMESConfigType {

    // required only marks the element in a generated schema. Without schema validation, a missing
    // section leaves its field null.
    @XmlElement(name = "PMES", required = true)
    protected PMESType pmes;
    @XmlElement(name = "RESOURCES", required = true)
    protected RESOURCESType resources;
    @XmlElement(name = "COMPSs", required = true)
    protected COMPSsType compSs;
    @XmlElement(name = "ACCOUNTING", required = true)
    protected ACCOUNTINGType accounting;
    @XmlElement(name = "ADAPTORS", required = true)
    protected ADAPTORSType adaptors;

    public PMESType getPMES() {
        return pmes;
    }

    public void setPMES(PMESType value) {
        this.pmes = value;
    }

    public RESOURCESType getRESOURCES() {
        return resources;
    }

    public void setRESOURCES(RESOURCESType value) {
        this.resources = value;
    }

    public COMPSsType getCOMPSs() {
        return compSs;
    }

    public void setCOMPSs(COMPSsType value) {
        this.compSs = value;
    }

    public ACCOUNTINGType getACCOUNTING() {
        return accounting;
    }

    public void setACCOUNTING(ACCOUNTINGType value) {
        this.accounting = value;
    }

    public ADAPTORSType getADAPTORS() {
        return adaptors;
    }

    public void setADAPTORS(ADAPTORSType value) {
        this.adaptors = value;
    }

}
