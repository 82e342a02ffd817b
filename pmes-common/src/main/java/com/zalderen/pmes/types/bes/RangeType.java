/*
 * JAXB binding of a closed interval: a LowerBound and an UpperBound element, each a double as
 * text, written in that order as propOrder sets. Nothing checks that the lower bound does not
 * exceed the upper, and the setters accept null although both elements are required.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Range_Type complex type.
 *
 * <pre>
 * &lt;complexType name="Range_Type">
 *   &lt;sequence>
 *     &lt;element name="LowerBound" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Boundary_Type"/>
 *     &lt;element name="UpperBound" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Boundary_Type"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Range_Type", propOrder = {
    "lowerBound",
    "upperBound"
})
public class RangeType {

    // For example, a TotalCPUCount range from 1 to 4 holds a BoundaryType of value 1.0 here and
    // one of 4.0 in upperBound.
    @XmlElement(name = "LowerBound", required = true)
    protected BoundaryType lowerBound;
    @XmlElement(name = "UpperBound", required = true)
    protected BoundaryType upperBound;

    public BoundaryType getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(BoundaryType value) {
        this.lowerBound = value;
    }

    public BoundaryType getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(BoundaryType value) {
        this.upperBound = value;
    }

}
