/*
 * Registers the project-file bindings with JAXB. The create methods each return a new, empty bound
 * object, and createProject supplies the Project root element for a ProjectType. The registry is
 * how a JAXBContext on this package learns that element name.
 */
package dorrenor.types.project.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace URI, so only an unqualified Project element matches.
     */
    private final static QName _Project_QNAME = new QName("", "Project");
    public ObjectFactory() {
    }

    public ProjectType createProjectType() {
        return new ProjectType();
    }

    public WorkerType createWorkerType() {
        return new WorkerType();
    }

    public PackageType createPackageType() {
        return new PackageType();
    }

    public ResourceType createResourceType() {
        return new ResourceType();
    }

    public ImageType createImageType() {
        return new ImageType();
    }

    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    public InstancesListTypes createInstancesListTypes() {
        return new InstancesListTypes();
    }

    public DataNodeType createDataNodeType() {
        return new DataNodeType();
    }

    public ImageListType createImageListType() {
        return new ImageListType();
    }

    public CloudProviderType createCloudProviderType() {
        return new CloudProviderType();
    }

    public CloudType createCloudType() {
        return new CloudType();
    }

    /**
     * Wrap a ProjectType with this before marshalling it as a document. A null scope declares
     * Project as a global element.
     */
    @XmlElementDecl(namespace = "", name = "Project")
    public JAXBElement<ProjectType> createProject(ProjectType value) {
        return new JAXBElement<ProjectType>(_Project_QNAME, ProjectType.class, null, value);
    }
}
