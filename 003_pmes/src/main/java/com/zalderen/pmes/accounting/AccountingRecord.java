package com.zalderen.pmes.accounting;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;

import java.io.Serializable;

/**
 * One row of the accounting table: what a job asked for, what it moved and what it cost. Data in
 * and out are in megabytes; dates are the stored text, or "N/A" when not reached yet.
 */
public class AccountingRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobId;
    private String userName;
    private String application;
    private String type;
    private JobInstance.Status status;
    private JobNeeds requirements;
    private int numInputs;
    private int numOutputs;
    private long dataIn;
    private long dataOut;
    private float price;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JobInstance.Status getStatus() {
        return status;
    }

    public void setStatus(JobInstance.Status status) {
        this.status = status;
    }

    public JobNeeds getRequirements() {
        return requirements;
    }

    public void setRequirements(JobNeeds requirements) {
        this.requirements = requirements;
    }

    public int getNumInputs() {
        return numInputs;
    }

    public void setNumInputs(int numInputs) {
        this.numInputs = numInputs;
    }

    public int getNumOutputs() {
        return numOutputs;
    }

    public void setNumOutputs(int numOutputs) {
        this.numOutputs = numOutputs;
    }

    public long getDataIn() {
        return dataIn;
    }

    public void setDataIn(long dataIn) {
        this.dataIn = dataIn;
    }

    public long getDataOut() {
        return dataOut;
    }

    public void setDataOut(long dataOut) {
        this.dataOut = dataOut;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
