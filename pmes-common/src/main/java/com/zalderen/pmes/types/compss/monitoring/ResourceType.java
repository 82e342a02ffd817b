package com.zalderen.pmes.types.compss.monitoring;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Type that contains resource description.
 * 
 * <p>
 * Java class for ResourceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ResourceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CPU" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Memory" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="Disk" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Slot" type="{}SlotType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", propOrder = { "cpu", "memory", "disk",
		"status", "slot" })
public class ResourceType {

	// Primitive int, so a missing CPU element reads as 0 and cannot be told apart from zero cores.
	@XmlElement(name = "CPU")
	protected int cpu;
	// Boxed Float, unlike cpu: a missing Memory or Disk stays null, so callers must check before
	// unboxing.
	@XmlElement(name = "Memory", required = true)
	protected Float memory;
	@XmlElement(name = "Disk", required = true)
	protected Float disk;
	@XmlElement(name = "Status", required = true)
	protected String status;
	// With FIELD access JAXB fills this list directly. The propOrder above lists field names, not
	// getter names such as getCPU.
	@XmlElement(name = "Slot", required = true)
	protected List<SlotType> slot;
	// No name is given, so the XML attribute takes the field name, id.
	@XmlAttribute
	protected String id;

	/**
	 * Gets the value of the cpu property.
	 * 
	 */
	public int getCPU() {
		return cpu;
	}

	/**
	 * Sets the value of the cpu property.
	 * 
	 */
	public void setCPU(int value) {
		this.cpu = value;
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
	 *            allowed object is {@link Float }
	 * 
	 */
	public void setMemory(Float value) {
		this.memory = value;
	}

	/**
	 * Gets the value of the disk property.
	 * 
	 * @return possible object is {@link Float }
	 * 
	 */
	public Float getDisk() {
		return disk;
	}

	/**
	 * Sets the value of the disk property.
	 * 
	 * @param value
	 *            allowed object is {@link Float }
	 * 
	 */
	public void setDisk(Float value) {
		this.disk = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStatus(String value) {
		this.status = value;
	}

	/**
	 * Gets the value of the slot property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the slot property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSlot().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SlotType }
	 * 
	 * 
	 */
	public List<SlotType> getSlot() {
		// Created on first access so callers never get null. Slots added to the returned list are
		// marshalled with this resource.
		if (slot == null) {
			slot = new ArrayList<SlotType>();
		}
		return this.slot;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

}
