package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobDefinition_Type complex type.
 *
 * <pre>
 * &lt;complexType name="JobDefinition_Type">
 *   &lt;sequence>
 *     &lt;element name="JobDescription" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}JobDescription_Type"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 *
 * There is no root annotation: a document is written and read through
 * ObjectFactory.createJobDefinition, so unmarshalling yields a JAXBElement around this type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobDefinition_Type", propOrder = {
    "jobDescription"
})
public class JobDefinitionType {

    @XmlElement(name = "JobDescription", required = true)
    protected JobDescriptionType jobDescription;

    public JobDescriptionType getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(JobDescriptionType value) {
        this.jobDescription = value;
    }

}
