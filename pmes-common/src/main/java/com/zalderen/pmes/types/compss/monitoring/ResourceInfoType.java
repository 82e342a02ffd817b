package com.zalderen.pmes.types.compss.monitoring;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Type which clusters a list of resources objects.
 * 
 * <p>
 * Java class for ResourceInfoType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ResourceInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Resource" type="{}ResourceType" maxOccurs="unbounded"/>
 *         &lt;element name="AccumulatedCost" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceInfoType", propOrder = { "resource", "accumulatedCost" })
public class ResourceInfoType {

	// With FIELD access JAXB reads and writes this field directly rather than through getResource.
	@XmlElement(name = "Resource", required = true)
	protected List<ResourceType> resource;
	// Cost of the resources used so far. Primitive, so an absent element reads as 0.
	@XmlElement(name = "AccumulatedCost")
	protected float accumulatedCost;

	/**
	 * Gets the value of the resource property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the resource property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResource().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ResourceType }
	 * 
	 * 
	 */
	public List<ResourceType> getResource() {
		// Created on first access so callers never get null. The field itself may be null after
		// unmarshalling, so read it only through this method. Items added to the returned list are
		// marshalled.
		if (resource == null) {
			resource = new ArrayList<ResourceType>();
		}
		return this.resource;
	}

	public float getAccumulatedCost() {
		return accumulatedCost;
	}

}
