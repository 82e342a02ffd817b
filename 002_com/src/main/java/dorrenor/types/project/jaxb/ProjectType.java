package dorrenor.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for projectType complex type: a COMPSs project, the workers the runtime may use,
 * the data nodes and the cloud it may grow into.
 *
 * <pre>
 * &lt;complexType name="projectType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Worker" type="{}workerType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="DataNode" type="{}dataNodeType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Cloud" type="{}cloudType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "projectType", propOrder = {
    "worker",
    "dataNode",
    "cloud"
})
public class ProjectType {

    @XmlElement(name = "Worker")
    protected List<WorkerType> worker;
    @XmlElement(name = "DataNode")
    protected List<DataNodeType> dataNode;
    @XmlElement(name = "Cloud")
    protected CloudType cloud;

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<WorkerType> getWorker() {
        if (worker == null) {
            worker = new ArrayList<WorkerType>();
        }
        return this.worker;
    }

    /**
     * Live list, created on first access, so it is never null.
     */
    public List<DataNodeType> getDataNode() {
        if (dataNode == null) {
            dataNode = new ArrayList<DataNodeType>();
        }
        return this.dataNode;
    }

    public CloudType getCloud() {
        return cloud;
    }

    public void setCloud(CloudType value) {
        this.cloud = value;
    }
}
