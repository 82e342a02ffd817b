package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A cloud provider: its name, server, the Connector class that drives it and that class's
 * properties. The type attribute marks the main provider.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProviderType", propOrder = {
    "name",
    "server",
    "implementation",
    "properties"
})
public class ProviderType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Server", required = true)
    protected String server;
    @XmlElement(name = "Implementation", required = true)
    protected String implementation;
    @XmlElement(name = "Properties", required = true)
    protected PropertiesType properties;
    // An attribute, so it is not in propOrder. Stays null when omitted.
    @XmlAttribute(name = "type")
    protected String type;

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getImplementation() {
        return implementation;
    }

    public PropertiesType getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

}
