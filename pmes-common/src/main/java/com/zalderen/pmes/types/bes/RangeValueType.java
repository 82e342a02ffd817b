package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RangeValue_Type complex type.
 *
 * <pre>
 * &lt;complexType name="RangeValue_Type">
 *   &lt;sequence>
 *     &lt;element name="Exact" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Exact_Type" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;element name="Range" type="{http://schemas.ggf.org/jsdl/2005/11/jsdl}Range_Type" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RangeValue_Type", propOrder = {
    "exact",
    "range"
})
public class RangeValueType {

    @XmlElement(name = "Exact")
    protected List<ExactType> exact;
    @XmlElement(name = "Range")
    protected List<RangeType> range;

    /**
     * Live list of exact values.
     */
    public List<ExactType> getExact() {
        if (exact == null) {
            exact = new ArrayList<ExactType>();
        }
        return this.exact;
    }

    /**
     * Live list of closed ranges.
     */
    public List<RangeType> getRange() {
        if (range == null) {
            range = new ArrayList<RangeType>();
        }
        return this.range;
    }

}
