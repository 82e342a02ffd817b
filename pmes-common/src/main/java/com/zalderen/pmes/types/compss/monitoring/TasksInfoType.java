package com.zalderen.pmes.types.compss.monitoring;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Type for clustering a list of application.
 * 
 * <p>
 * Java class for TasksInfoType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="TasksInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Application" type="{}ApplicationType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TasksInfoType", propOrder = { "application" })
public class TasksInfoType {

	// With FIELD access JAXB reads and writes this field directly rather than through
	// getApplication.
	@XmlElement(name = "Application", required = true)
	protected List<ApplicationType> application;

	/**
	 * Gets the value of the application property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the application property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getApplication().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ApplicationType }
	 * 
	 * 
	 */
	public List<ApplicationType> getApplication() {
		// Created on first access so callers never get null. The field itself may be null after
		// unmarshalling, so read it only through this method. Items added to the returned list are
		// marshalled.
		if (application == null) {
			application = new ArrayList<ApplicationType>();
		}
		return this.application;
	}

}
