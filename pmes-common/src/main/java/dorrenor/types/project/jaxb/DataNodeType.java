package dorrenor.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataNodeType complex type: a host holding data for a COMPSs run. The project
 * files the service writes list no data nodes, so none of its content is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataNodeType")
public class DataNodeType {
}
