package dorrenor.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for workerType complex type: a machine COMPSs runs tasks on, where its
 * worker is installed, its working directory, the user it runs as and how many tasks it may run
 * at once.
 *
 * <pre>
 * &lt;complexType name="workerType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InstallDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="WorkingDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LimitOfTasks" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workerType", propOrder = {
    "installDir",
    "workingDir",
    "user",
    "limitOfTasks"
})
public class WorkerType {

    @XmlElement(name = "InstallDir")
    protected String installDir;
    @XmlElement(name = "WorkingDir")
    protected String workingDir;
    @XmlElement(name = "User")
    protected String user;
    // Boxed: an absent element stays null.
    @XmlElement(name = "LimitOfTasks")
    protected Integer limitOfTasks;
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String value) {
        this.installDir = value;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String value) {
        this.workingDir = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public Integer getLimitOfTasks() {
        return limitOfTasks;
    }

    public void setLimitOfTasks(Integer value) {
        this.limitOfTasks = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
