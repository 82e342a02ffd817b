package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The COMPSs section's Services element, kept as ConfigManager.SERVICES. The service reads none
 * of the services it lists, so they are not bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServicesType")
public class ServicesType {
}
