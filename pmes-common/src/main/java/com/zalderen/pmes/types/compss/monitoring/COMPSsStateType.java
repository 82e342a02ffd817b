package com.zalderen.pmes.types.compss.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * State of a COMPSs run, the root (COMPSsState) of the runtime's monitor file: task progress
 * per application, execution statistics per core element (method), and the resources in use
 * with their accumulated cost.
 * 
 * <pre>
 * &lt;complexType name="COMPSsStateType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TasksInfo" type="{}TasksInfoType"/>
 *         &lt;element name="CoresInfo" type="{}CoresInfoType"/>
 *         &lt;element name="ResourceInfo" type="{}ResourceInfoType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPSsStateType", propOrder = { "tasksInfo", "coresInfo", "resourceInfo" })
public class COMPSsStateType {

	// A section missing from the file leaves its field null.
	@XmlElement(name = "TasksInfo", required = true)
	protected TasksInfoType tasksInfo;
	@XmlElement(name = "CoresInfo", required = true)
	protected CoresInfoType coresInfo;
	@XmlElement(name = "ResourceInfo", required = true)
	protected ResourceInfoType resourceInfo;

	public TasksInfoType getTasksInfo() {
		return tasksInfo;
	}

	public CoresInfoType getCoresInfo() {
		return coresInfo;
	}

	public ResourceInfoType getResourceInfo() {
		return resourceInfo;
	}

}
