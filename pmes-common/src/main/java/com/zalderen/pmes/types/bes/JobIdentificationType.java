package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JobIdentification_Type complex type.
 *
 * <pre>
 * &lt;complexType name="JobIdentification_Type">
 *   &lt;sequence>
 *     &lt;element name="JobName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *     &lt;element name="Description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *     &lt;element name="JobProject" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobIdentification_Type", propOrder = {
    "jobName",
    "description",
    "jobProject"
})
public class JobIdentificationType {

    @XmlElement(name = "JobName")
    protected String jobName;
    @XmlElement(name = "Description")
    protected String description;
    // The generators put their job tag (COMPSsJob / SingleJob) here.
    @XmlElement(name = "JobProject")
    protected List<String> jobProject;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String value) {
        this.jobName = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Live list of the job's project names.
     */
    public List<String> getJobProject() {
        if (jobProject == null) {
            jobProject = new ArrayList<String>();
        }
        return this.jobProject;
    }

}
