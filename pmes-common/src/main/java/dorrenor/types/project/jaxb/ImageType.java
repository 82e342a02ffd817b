package dorrenor.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for imageType complex type. <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="imageType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InstallDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="WorkingDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Package" type="{}packageType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="CPUs" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Memory" type="{http://www.w3.org/2001/XMLSchema}float" minOccurs="0"/>
 *         &lt;element name="DiskSize" type="{http://www.w3.org/2001/XMLSchema}float" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "imageType", propOrder = {
    "installDir",
    "workingDir",
    "user",
    "_package",
    "cpUs",
    "memory",
    "diskSize"
})
public class ImageType {

    @XmlElement(name = "InstallDir")
    protected String installDir;
    @XmlElement(name = "WorkingDir")
    protected String workingDir;
    @XmlElement(name = "User")
    protected String user;
    // A leading underscore is needed because package is a Java keyword. The XML element is still
    // Package.
    @XmlElement(name = "Package")
    protected List<PackageType> _package;
    // Unlike the primitives in the config ResourceType, these are boxed. An absent element stays
    // null, so callers must check for null before unboxing or they get a NullPointerException.
    @XmlElement(name = "CPUs")
    protected Integer cpUs;
    @XmlElement(name = "Memory")
    protected Float memory;
    @XmlElement(name = "DiskSize")
    protected Float diskSize;
    // Required only at the schema level. Unmarshalling without validation can still leave name
    // null.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    
    /**
     * Gets the value of the installDir property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getInstallDir() {
        return installDir;
    }

    /**
     * Sets the value of the installDir property.
     *
     * @param value
     *	allowed object is {@link String }
     *
     */
    public void setInstallDir(String value) {
        this.installDir = value;
    }

    /**
     * Gets the value of the workingDir property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getWorkingDir() {
        return workingDir;
    }

    /**
     * Sets the value of the workingDir property.
     *
     * @param value
     *	allowed object is {@link String }
     *
     */
    public void setWorkingDir(String value) {
        this.workingDir = value;
    }

    /**
     * Gets the value of the user property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     *
     * @param value
     *	allowed object is {@link String }
     *
     */
    public void setUser(String value) {
        this.user = value;
    }

    /**
     * Gets the value of the package property. <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
     * method for the package property. <p> For example, to add a new item, do as follows:
     * <pre>
     * getPackage().add(newItem);
     * </pre> <p> Objects of the following type(s) are allowed in the list {@link PackageType }
     *
     *
     */
    public List<PackageType> getPackage() {
        // Created lazily, so the getter never returns null. An image with no Package elements
        // yields an empty list. JAXB fills this same list while unmarshalling, and an empty list
        // marshals no Package elements.
        if (_package == null) {
            _package = new ArrayList<PackageType>();
        }
        return this._package;
    }

    /**
     * Gets the value of the cpUs property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getCPUs() {
        return cpUs;
    }

    /**
     * Sets the value of the cpUs property.
     *
     * @param value
     *	allowed object is {@link Integer }
     *
     */
    public void setCPUs(Integer value) {
        this.cpUs = value;
    }

    /**
     * Gets the value of the memory property.
     *
     * @return possible object is {@link Float }
     *
     */
    public Float getMemory() {
        return memory;
    }

    /**
     * Sets the value of the memory property.
     *
     * @param value
     *	allowed object is {@link Float }
     *
     */
    public void setMemory(Float value) {
        this.memory = value;
    }

    /**
     * Gets the value of the diskSize property.
     *
     * @return possible object is {@link Float }
     *
     */
    public Float getDiskSize() {
        return diskSize;
    }

    /**
     * Sets the value of the diskSize property.
     *
     * @param value
     *	allowed object is {@link Float }
     *
     */
    public void setDiskSize(Float value) {
        this.diskSize = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *	allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }
}
