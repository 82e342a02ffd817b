package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The cloud providers, one of them typed as the main provider.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectorsType", propOrder = {
    "provider"
})
public class ConnectorsType {

    @XmlElement(name = "Provider", required = true)
    protected List<ProviderType> provider;

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<ProviderType> getProvider() {
        if (provider == null) {
            provider = new ArrayList<ProviderType>();
        }
        return this.provider;
    }

}
