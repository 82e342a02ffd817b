/**
 * JSDL 1.0 job definitions with the HPC Profile application extension. Elements are qualified:
 * the JSDL types live in the JSDL namespace, HPCProfileApplicationType names the HPC Profile
 * namespace itself. Extra attributes (Protocol, Direction, Tracing, ...) are unqualified.
 */
@XmlSchema(namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl",
    elementFormDefault = XmlNsForm.QUALIFIED,
    xmlns = {
        @XmlNs(prefix = "jsdl", namespaceURI = "http://schemas.ggf.org/jsdl/2005/11/jsdl"),
        @XmlNs(prefix = "jsdl-hpcpa", namespaceURI = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa")
    })
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
