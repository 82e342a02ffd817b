package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A web service: its WSDL location (attribute), name, namespace and ports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType", propOrder = {
    "name",
    "namespace",
    "port"
})
public class ServiceType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Namespace", required = true)
    protected String namespace;
    @XmlElement(name = "Port")
    protected List<String> port;
    @XmlAttribute(name = "wsdl")
    protected String wsdl;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<String> getPort() {
        if (port == null) {
            port = new ArrayList<String>();
        }
        return this.port;
    }

    public String getWsdl() {
        return wsdl;
    }

    public void setWsdl(String value) {
        this.wsdl = value;
    }

}
