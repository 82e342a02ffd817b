package com.zalderen.pmes.types.compss.monitoring;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of the COMPSs monitor types. The document root is the unqualified COMPSsState
 * element, which unmarshals as a JAXBElement wrapping a COMPSsStateType.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _COMPSsState_QNAME = new QName("", "COMPSsState");

	public ObjectFactory() {
	}

	public COMPSsStateType createCOMPSsStateType() {
		return new COMPSsStateType();
	}

	public TasksInfoType createTasksInfoType() {
		return new TasksInfoType();
	}

	public ApplicationType createApplicationType() {
		return new ApplicationType();
	}

	public CoresInfoType createCoresInfoType() {
		return new CoresInfoType();
	}

	public CoreType createCoreType() {
		return new CoreType();
	}

	public ResourceInfoType createResourceInfoType() {
		return new ResourceInfoType();
	}

	public ResourcesInfoType createResourcesInfoType() {
		return new ResourcesInfoType();
	}

	public ResourceType createResourceType() {
		return new ResourceType();
	}

	public SlotType createSlotType() {
		return new SlotType();
	}

	/**
	 * Wraps a state as the document root.
	 */
	@XmlElementDecl(namespace = "", name = "COMPSsState")
	public JAXBElement<COMPSsStateType> createCOMPSsState(COMPSsStateType value) {
		return new JAXBElement<COMPSsStateType>(_COMPSsState_QNAME, COMPSsStateType.class, null, value);
	}

}
