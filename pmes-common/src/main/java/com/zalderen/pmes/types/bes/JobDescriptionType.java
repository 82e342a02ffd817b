package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobDescription_Type complex type.
 *
 * <pre>
 * &lt;complexType name="JobDescription_Type">
 *   &lt;sequence>
 *     &lt;element name="JobIdentification" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}JobIdentification_Type" minOccurs="0"/>
 *     &lt;element name="Application" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Application_Type" minOccurs="0"/>
 *     &lt;element name="Resources" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Resources_Type" minOccurs="0"/>
 *     &lt;element name="DataStaging" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}DataStaging_Type" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobDescription_Type", propOrder = {
    "jobIdentification",
    "application",
    "resources",
    "dataStaging"
})
public class JobDescriptionType {

    @XmlElement(name = "JobIdentification")
    protected JobIdentificationType jobIdentification;
    @XmlElement(name = "Application")
    protected ApplicationType application;
    @XmlElement(name = "Resources")
    protected ResourcesType resources;
    @XmlElement(name = "DataStaging")
    protected List<DataStagingType> dataStaging;

    public JobIdentificationType getJobIdentification() {
        return jobIdentification;
    }

    public void setJobIdentification(JobIdentificationType value) {
        this.jobIdentification = value;
    }

    public ApplicationType getApplication() {
        return application;
    }

    public void setApplication(ApplicationType value) {
        this.application = value;
    }

    public ResourcesType getResources() {
        return resources;
    }

    public void setResources(ResourcesType value) {
        this.resources = value;
    }

    /**
     * Live list of the stage-ins and stage-outs, in the order they were added.
     */
    public List<DataStagingType> getDataStaging() {
        // Created lazily, so the getter never returns null; JAXB fills this same list.
        if (dataStaging == null) {
            dataStaging = new ArrayList<DataStagingType>();
        }
        return this.dataStaging;
    }

}
