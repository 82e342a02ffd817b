package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for Boundary_Type complex type: one end of a Range, an xsd:double as element
 * text.
 *
 * <pre>
 * &lt;complexType name="Boundary_Type">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>double">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Boundary_Type", propOrder = {
    "value"
})
public class BoundaryType {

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
