/*
 * Registers the PMES configuration bindings with JAXB. Each create method returns a new, empty
 * instance of one bound type. createPMESConfig wraps a PMESConfigType as the root element named
 * PMESConfig. A JAXBContext built on this package finds that root element through the @XmlRegistry
 * class, so a PMESConfig document can be read into a PMESConfigType tree and written back out.
 */
package com.zalderen.pmes.util.config;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Root element name with an empty namespace URI, so only a PMESConfig element that carries no
     * namespace matches it.
     */
    private final static QName _PMESConfig_QNAME = new QName("", "PMESConfig");

    public ObjectFactory() {
    }

    public ConnectorsType createConnectorsType() {
        return new ConnectorsType();
    }

    public RESOURCESType createRESOURCESType() {
        return new RESOURCESType();
    }

    public ADAPTORSType createADAPTORSType() {
        return new ADAPTORSType();
    }

    public ResourceType createResourceType() {
        return new ResourceType();
    }

    public WorkingDirType createWorkingDirType() {
        return new WorkingDirType();
    }

    public ProviderType createProviderType() {
        return new ProviderType();
    }

    public MasterType createMasterType() {
        return new MasterType();
    }

    public AdaptorType createAdaptorType() {
        return new AdaptorType();
    }

    public PropertiesType createPropertiesType() {
        return new PropertiesType();
    }

    public PMESConfigType createPMESConfigType() {
        return new PMESConfigType();
    }

    public ResourcesType createResourcesType() {
        return new ResourcesType();
    }

    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    public StaticPoolType createStaticPoolType() {
        return new StaticPoolType();
    }

    public ServicesType createServicesType() {
        return new ServicesType();
    }

    public ACCOUNTINGType createACCOUNTINGType() {
        return new ACCOUNTINGType();
    }

    public CLOUDType createCLOUDType() {
        return new CLOUDType();
    }

    public ServiceType createServiceType() {
        return new ServiceType();
    }

    public PMESType createPMESType() {
        return new PMESType();
    }

    public COMPSsType createCOMPSsType() {
        return new COMPSsType();
    }

    /**
     * A null scope makes this a global element declaration. Marshalling a bare PMESConfigType
     * needs this wrapper to supply the element name.
     */
    @XmlElementDecl(namespace = "", name = "PMESConfig")
    public JAXBElement<PMESConfigType> createPMESConfig(PMESConfigType value) {
        return new JAXBElement<PMESConfigType>(_PMESConfig_QNAME, PMESConfigType.class, null, value);
    }

}
