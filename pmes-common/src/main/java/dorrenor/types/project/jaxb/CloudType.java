package dorrenor.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for cloudType complex type: how many cloud workers COMPSs starts with and may
 * keep (at least, at most), and the providers it takes them from.
 *
 * <pre>
 * &lt;complexType name="cloudType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InitialVMs" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="minVMCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="maxVMCount" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="Provider" type="{}cloudProviderType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloudType", propOrder = {
    "initialVMs",
    "minVMCount",
    "maxVMCount",
    "provider"
})
public class CloudType {

    // Boxed: an absent element stays null.
    @XmlElement(name = "InitialVMs")
    protected Integer initialVMs;
    @XmlElement(name = "minVMCount")
    protected Integer minVMCount;
    @XmlElement(name = "maxVMCount")
    protected Integer maxVMCount;
    @XmlElement(name = "Provider", required = true)
    protected List<CloudProviderType> provider;

    public void setInitialVMs(Integer value) {
        this.initialVMs = value;
    }

    public void setMinVMCount(Integer value) {
        this.minVMCount = value;
    }

    public void setMaxVMCount(Integer value) {
        this.maxVMCount = value;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<CloudProviderType> getProvider() {
        if (provider == null) {
            provider = new ArrayList<CloudProviderType>();
        }
        return this.provider;
    }
}
