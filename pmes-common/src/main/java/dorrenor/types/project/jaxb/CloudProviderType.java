package dorrenor.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for cloudProviderType complex type: a cloud provider COMPSs may create workers
 * in, with its VM limit, its connector properties, its images and its instance types.
 *
 * <pre>
 * &lt;complexType name="cloudProviderType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="LimitOfVMs" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Property" type="{}propertyType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="ImageList" type="{}imageListType"/>
 *         &lt;element name="InstanceTypes" type="{}instancesListTypes"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloudProviderType", propOrder = {
    "limitOfVMs",
    "property",
    "imageList",
    "instanceTypes"
})
public class CloudProviderType {

    // Boxed: an absent element stays null.
    @XmlElement(name = "LimitOfVMs")
    protected Integer limitOfVMs;
    @XmlElement(name = "Property")
    protected List<PropertyType> property;
    @XmlElement(name = "ImageList", required = true)
    protected ImageListType imageList;
    @XmlElement(name = "InstanceTypes", required = true)
    protected InstancesListTypes instanceTypes;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public void setLimitOfVMs(Integer value) {
        this.limitOfVMs = value;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<PropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

    public void setImageList(ImageListType value) {
        this.imageList = value;
    }

    public void setInstanceTypes(InstancesListTypes value) {
        this.instanceTypes = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
