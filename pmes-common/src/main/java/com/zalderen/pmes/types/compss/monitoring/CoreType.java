package com.zalderen.pmes.types.compss.monitoring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A core element (a method of the application) with its execution statistics. The signature
 * is the method name followed by its parameter types in parentheses, e.g. "increment(FILE_T)";
 * times are in milliseconds.
 * 
 * <pre>
 * &lt;complexType name="CoreType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MeanExecutionTime" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="MinExecutionTime" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="MaxExecutionTime" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ExecutedCount" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *       &lt;attribute name="signature" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreType", propOrder = { "meanExecutionTime", "minExecutionTime",
		"maxExecutionTime", "executedCount" })
public class CoreType {

	// Primitives: an absent element reads as 0.
	@XmlElement(name = "MeanExecutionTime")
	protected int meanExecutionTime;
	@XmlElement(name = "MinExecutionTime")
	protected int minExecutionTime;
	@XmlElement(name = "MaxExecutionTime")
	protected int maxExecutionTime;
	@XmlElement(name = "ExecutedCount")
	protected int executedCount;
	@XmlAttribute
	protected String signature;

	public int getMeanExecutionTime() {
		return meanExecutionTime;
	}

	public int getMinExecutionTime() {
		return minExecutionTime;
	}

	public int getMaxExecutionTime() {
		return maxExecutionTime;
	}

	public int getExecutedCount() {
		return executedCount;
	}

	public String getSignature() {
		return signature;
	}

}
