package com.zalderen.pmes.types.bes;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for DataStaging_Type complex type.
 *
 * <pre>
 * &lt;complexType name="DataStaging_Type">
 *   &lt;sequence>
 *     &lt;element name="FileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Source" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}SourceTarget_Type" minOccurs="0"/>
 *     &lt;element name="Target" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}SourceTarget_Type" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;anyAttribute processContents='lax' namespace='##other'/>
 * &lt;/complexType>
 * </pre>
 *
 * A stage-in has a Source, a stage-out a Target; the one with both carries a Direction attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataStaging_Type", propOrder = {
    "fileName",
    "source",
    "target"
})
public class DataStagingType {

    @XmlElement(name = "FileName", required = true)
    protected String fileName;
    @XmlElement(name = "Source")
    protected SourceTargetType source;
    @XmlElement(name = "Target")
    protected SourceTargetType target;
    // Free attributes of the staging: Protocol, Direction, Update, Zipped, Syslog, Compsslog.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public SourceTargetType getSource() {
        return source;
    }

    public void setSource(SourceTargetType value) {
        this.source = value;
    }

    public SourceTargetType getTarget() {
        return target;
    }

    public void setTarget(SourceTargetType value) {
        this.target = value;
    }

    /**
     * Live map of the attributes that the schema does not name; the key is the attribute's name.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
