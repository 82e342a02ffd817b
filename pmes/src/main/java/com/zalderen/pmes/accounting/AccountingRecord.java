/*
 * Holds one job's accounting data as a mutable Serializable bean that is filled through its
 * setters. In this class, jobId is the only field that can be read back.
 */
package com.zalderen.pmes.accounting;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;

import java.io.Serializable;

/**
 * One row of the accounting table: what a job asked for, what it moved and what it cost. Data in
 * and out are in megabytes; dates are the stored text, or "N/A" when not reached yet.
 */
public class AccountingRecord implements Serializable {

    /**
     * This value is fixed, so a serialized record still reads back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String userName;
    private String application;
    private String type;
    /**
     * The status is held as the JobInstance enum, not as text.
     */
    private JobInstance.Status status;
    /**
     * Serializing the record also writes this object, so JobNeeds must be Serializable for the
     * record to serialize.
     */
    private JobNeeds requirements;
    /**
     * These counts are separate from dataIn and dataOut, which measure volume rather than number
     * of files.
     */
    private int numInputs;
    private int numOutputs;
    private long dataIn;
    private long dataOut;
    /**
     * The price is a float, so fractional amounts are kept exactly as the caller computed them.
     */
    private float price;
    /**
     * The dates are kept as text, so no date parsing or time zone handling happens here.
     */
    private String submitDate;
    private String startDate;
    private String finishDate;
    private long duration;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(JobInstance.Status status) {
        this.status = status;
    }

    public void setRequirements(JobNeeds requirements) {
        this.requirements = requirements;
    }

    public void setNumInputs(int numInputs) {
        this.numInputs = numInputs;
    }

    public void setNumOutputs(int numOutputs) {
        this.numOutputs = numOutputs;
    }

    public void setDataIn(long dataIn) {
        this.dataIn = dataIn;
    }

    public void setDataOut(long dataOut) {
        this.dataOut = dataOut;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
