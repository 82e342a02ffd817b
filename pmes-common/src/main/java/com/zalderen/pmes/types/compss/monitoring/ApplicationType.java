package com.zalderen.pmes.types.compss.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task progress of one application: tasks created so far, running, and completed.
 * 
 * <pre>
 * &lt;complexType name="ApplicationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TotalCount" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="InProgress" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Completed" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationType", propOrder = { "totalCount", "inProgress", "completed" })
public class ApplicationType {

	// Primitives: an absent element reads as 0.
	@XmlElement(name = "TotalCount")
	protected int totalCount;
	@XmlElement(name = "InProgress")
	protected int inProgress;
	@XmlElement(name = "Completed")
	protected int completed;

	public int getTotalCount() {
		return totalCount;
	}

	public int getInProgress() {
		return inProgress;
	}

	public int getCompleted() {
		return completed;
	}

}
