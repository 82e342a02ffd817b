/*
 * Carries the PMES server settings read from the PMES section: six String settings (address, user,
 * scheduler and three paths) and six int settings. JAXB binds each field to the child element
 * named in its annotation, in propOrder sequence. The accessors pass values through unchanged,
 * with no parsing, range checks or defaults beyond those of Java fields.
 */
package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Names in propOrder are field names and must match the fields exactly. They set the element order
 * on output, from Address through ExpCheckTime.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PMESType", propOrder = {
    "address",
    "user",
    "tempDir",
    "userDBFile",
    "usersMapFile",
    "scheduler",
    "maxJobWallClock",
    "updateLogsTime",
    "finishedExpTime",
    "cancelledExpTime",
    "failedExpTime",
    "expCheckTime"
})
public class PMESType {

    // A String element that is absent from the input leaves its field null, so callers of these
    // getters must handle null.
    @XmlElement(name = "Address", required = true)
    protected String address;
    @XmlElement(name = "User", required = true)
    protected String user;
    @XmlElement(name = "TempDir", required = true)
    protected String tempDir;
    @XmlElement(name = "UserDBFile", required = true)
    protected String userDBFile;
    @XmlElement(name = "UsersMapFile", required = true)
    protected String usersMapFile;
    @XmlElement(name = "Scheduler", required = true)
    protected String scheduler;
    // The int fields are primitives, so an absent element reads back as 0 and cannot be told apart
    // from an explicit 0. These elements carry no required flag, and on output the value is
    // written even when it is 0.
    @XmlElement(name = "MaxJobWallClock")
    protected int maxJobWallClock;
    @XmlElement(name = "UpdateLogsTime")
    protected int updateLogsTime;
    @XmlElement(name = "FinishedExpTime")
    protected int finishedExpTime;
    @XmlElement(name = "CancelledExpTime")
    protected int cancelledExpTime;
    @XmlElement(name = "FailedExpTime")
    protected int failedExpTime;
    @XmlElement(name = "ExpCheckTime")
    protected int expCheckTime;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String value) {
        this.tempDir = value;
    }

    public String getUserDBFile() {
        return userDBFile;
    }

    public void setUserDBFile(String value) {
        this.userDBFile = value;
    }

    public String getUsersMapFile() {
        return usersMapFile;
    }

    public void setUsersMapFile(String value) {
        this.usersMapFile = value;
    }

    public String getScheduler() {
        return scheduler;
    }

    public void setScheduler(String value) {
        this.scheduler = value;
    }

    // The value is returned as stored with no unit conversion, so its unit is whatever the
    // configuration file uses.
    public int getMaxJobWallClock() {
        return maxJobWallClock;
    }

    public void setMaxJobWallClock(int value) {
        this.maxJobWallClock = value;
    }

    public int getUpdateLogsTime() {
        return updateLogsTime;
    }

    public void setUpdateLogsTime(int value) {
        this.updateLogsTime = value;
    }

    public int getFinishedExpTime() {
        return finishedExpTime;
    }

    public void setFinishedExpTime(int value) {
        this.finishedExpTime = value;
    }

    public int getCancelledExpTime() {
        return cancelledExpTime;
    }

    public void setCancelledExpTime(int value) {
        this.cancelledExpTime = value;
    }

    public int getFailedExpTime() {
        return failedExpTime;
    }

    public void setFailedExpTime(int value) {
        this.failedExpTime = value;
    }

    public int getExpCheckTime() {
        return expCheckTime;
    }

    public void setExpCheckTime(int value) {
        this.expCheckTime = value;
    }

}
