package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for Application_Type complex type.
 *
 * <pre>
 * &lt;complexType name="Application_Type">
 *   &lt;sequence>
 *     &lt;element name="ApplicationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *     &lt;any processContents='lax' namespace='##other' maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;anyAttribute processContents='lax' namespace='##other'/>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Application_Type", propOrder = {
    "applicationName",
    "any"
})
public class ApplicationType {

    @XmlElement(name = "ApplicationName")
    protected String applicationName;
    // Lax: an element the context knows through an ObjectFactory element declaration (the HPC
    // Profile application) comes back as a JAXBElement; an unknown one stays a DOM Element.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Free attributes of the application: loader, mode, classpath, lang, Tracing.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String value) {
        this.applicationName = value;
    }

    /**
     * Live list of the extension elements, e.g. JAXBElement&lt;HPCProfileApplicationType&gt;.
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Live map of the attributes that the schema does not name; the key is the attribute's name.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
