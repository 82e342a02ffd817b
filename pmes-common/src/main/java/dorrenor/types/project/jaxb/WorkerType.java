package dorrenor.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for workerType complex type: a fixed machine of a COMPSs project. The project
 * files the service writes list no workers (their VMs come from the cloud), so none of its
 * content is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workerType")
public class WorkerType {
}
