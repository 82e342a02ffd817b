package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for Exact_Type complex type: an xsd:double as element text.
 *
 * <pre>
 * &lt;complexType name="Exact_Type">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>double">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exact_Type", propOrder = {
    "value"
})
public class ExactType {

    @XmlValue
    protected double value;

    public double getValue() {
        return value;
    }

    // Integer, Float and Double arguments unbox and widen to double.
    public void setValue(double value) {
        this.value = value;
    }

}
