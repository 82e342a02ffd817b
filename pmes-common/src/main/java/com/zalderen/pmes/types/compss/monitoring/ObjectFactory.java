package com.zalderen.pmes.types.compss.monitoring;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of the COMPSs monitor document; JAXB finds the types through its root, the
 * unqualified COMPSsState element, which unmarshals as a JAXBElement wrapping a COMPSsStateType.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _COMPSsState_QNAME = new QName("", "COMPSsState");

	/**
	 * Wraps a state as the document root.
	 */
	@XmlElementDecl(namespace = "", name = "COMPSsState")
	public JAXBElement<COMPSsStateType> createCOMPSsState(COMPSsStateType value) {
		return new JAXBElement<COMPSsStateType>(_COMPSsState_QNAME, COMPSsStateType.class, null, value);
	}

}
