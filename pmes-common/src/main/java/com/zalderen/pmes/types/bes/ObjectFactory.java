package com.zalderen.pmes.types.bes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of the JSDL global elements; JAXB finds the types through them. A context built from
 * this package (or from any class in it) learns the two elements below; the HPCProfileApplication
 * declaration is what lets the lax any list of ApplicationType unmarshal that element as a
 * JAXBElement of HPCProfileApplicationType.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _JobDefinition_QNAME = new QName("http://schemas.ggf.org/jsdl/2005/11/jsdl", "JobDefinition");
    private final static QName _HPCProfileApplication_QNAME = new QName("http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", "HPCProfileApplication");

    /**
     * Wraps a job as the jsdl:JobDefinition document root; JobDefinitionType has no root
     * annotation of its own.
     */
    @XmlElementDecl(namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl", name = "JobDefinition")
    public JAXBElement<JobDefinitionType> createJobDefinition(JobDefinitionType value) {
        return new JAXBElement<JobDefinitionType>(_JobDefinition_QNAME, JobDefinitionType.class, null, value);
    }

    /**
     * Wraps an HPC Profile application as the jsdl-hpcpa:HPCProfileApplication element that goes
     * into ApplicationType's any list.
     */
    @XmlElementDecl(namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", name = "HPCProfileApplication")
    public JAXBElement<HPCProfileApplicationType> createHPCProfileApplication(HPCProfileApplicationType value) {
        return new JAXBElement<HPCProfileApplicationType>(_HPCProfileApplication_QNAME, HPCProfileApplicationType.class, null, value);
    }

}
