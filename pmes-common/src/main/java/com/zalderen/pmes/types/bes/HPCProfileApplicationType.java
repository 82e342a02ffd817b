package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HPCProfileApplication_Type complex type of the JSDL HPC Profile Application
 * Extension.
 *
 * <pre>
 * &lt;complexType name="HPCProfileApplication_Type">
 *   &lt;sequence>
 *     &lt;element name="Executable" type="{http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa}FileName_Type" minOccurs="0"/>
 *     &lt;element name="Argument" type="{http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa}Argument_Type" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 *
 * It sits in ApplicationType's any list, wrapped by ObjectFactory.createHPCProfileApplication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HPCProfileApplication_Type", namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", propOrder = {
    "executable",
    "argument"
})
public class HPCProfileApplicationType {

    @XmlElement(name = "Executable", namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa")
    protected String executable;
    @XmlElement(name = "Argument", namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa")
    protected List<String> argument;

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String value) {
        this.executable = value;
    }

    /**
     * Live list of the command line arguments, in call order.
     */
    public List<String> getArgument() {
        if (argument == null) {
            argument = new ArrayList<String>();
        }
        return this.argument;
    }

}
