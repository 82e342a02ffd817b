package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The accounting service: its end point, the credentials to reach it and the owner of the
 * records. Its presence in the file turns accounting on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ACCOUNTINGType", propOrder = {
    "endPoint",
    "user",
    "password",
    "owner"
})
public class ACCOUNTINGType {

    @XmlElement(name = "EndPoint", required = true)
    protected String endPoint;
    @XmlElement(name = "User", required = true)
    protected String user;
    @XmlElement(name = "Password", required = true)
    protected String password;
    @XmlElement(name = "Owner", required = true)
    protected String owner;

    public String getEndPoint() {
        return endPoint;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getOwner() {
        return owner;
    }

}
