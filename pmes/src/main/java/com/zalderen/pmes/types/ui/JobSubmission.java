/*
 * Holds one job submission form and lets it be copied for resubmission. Choosing an application
 * fills the resource fields from that application's defaults, after which each field can be set on
 * its own. Order matters: choosing an application again overwrites those edits. Stage-in and
 * stage-out entries stay in the order they were added, and the copy constructor duplicates every
 * entry so that the two forms can be edited independently.
 */
package com.zalderen.pmes.types.ui;

import com.zalderen.pmes.types.db.Application;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * What the submission form holds: the chosen application, the job's resources, COMPSs options,
 * stage-ins, stage-outs and where the logs go.
 */
public class JobSubmission implements Serializable {

    private static final long serialVersionUID = 1L;

    private Application application;
    private String jobName;
    private boolean compss;
    private double diskSize;
    private int cores;
    private double memory;
    private int wall;
    private int minVM;
    private int maxVM;
    private boolean tracing;
    private String language;
    private String classpath;
    private List<DataStage> stageIns = new LinkedList<DataStage>();
    private List<DataStage> stageOuts = new LinkedList<DataStage>();
    /**
     * Starts as an empty entry so that a new form already has a logs entry to fill in.
     */
    private DataStage logs = new DataStage();

    public JobSubmission() {
    }

    /**
     * A copy of an earlier submission, to submit it again; its entries are copied so that
     * editing the copy leaves the earlier one as it was.
     */
    public JobSubmission(JobSubmission other) {
        // Only the reference is copied, so the copy and the original point at the same Application
        // object.
        this.application = other.application;
        this.jobName = other.jobName;
        this.compss = other.compss;
        this.diskSize = other.diskSize;
        this.cores = other.cores;
        this.memory = other.memory;
        this.wall = other.wall;
        this.minVM = other.minVM;
        this.maxVM = other.maxVM;
        this.tracing = other.tracing;
        this.language = other.language;
        this.classpath = other.classpath;
        // Each stage entry, and the logs entry below, goes through the DataStage copy constructor,
        // which reads the fields of its argument, so copying needs other.logs to be non-null.
        for (DataStage ds : other.stageIns) {
            this.stageIns.add(new DataStage(ds));
        }
        for (DataStage ds : other.stageOuts) {
            this.stageOuts.add(new DataStage(ds));
        }
        this.logs = new DataStage(other.logs);
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Choosing an application also takes its resources (disk, cores, memory, wall clock time,
     * number of VMs) as this job's, which the form can then change.
     */
    public void setApplication(Application application) {
        this.application = application;
        // A null application clears the choice but leaves the resource fields as they were.
        // Example: an application with 4 cores sets cores to 4, setCores(8) then changes it, and
        // choosing the application again puts it back to 4. The compss flag and the language are
        // not taken from the application.
        if (application != null) {
            this.diskSize = application.getDiskSize();
            this.cores = application.getCores();
            this.memory = application.getMemory();
            this.wall = application.getWall();
            this.minVM = application.getMinVM();
            this.maxVM = application.getMaxVM();
        }
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean isCompss() {
        return compss;
    }

    public void setCompss(boolean compss) {
        this.compss = compss;
    }

    public double getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(double diskSize) {
        this.diskSize = diskSize;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public double getMemory() {
        return memory;
    }

    public void setMemory(double memory) {
        this.memory = memory;
    }

    public int getWall() {
        return wall;
    }

    public void setWall(int wall) {
        this.wall = wall;
    }

    public int getMinVM() {
        return minVM;
    }

    public void setMinVM(int minVM) {
        this.minVM = minVM;
    }

    public int getMaxVM() {
        return maxVM;
    }

    public void setMaxVM(int maxVM) {
        this.maxVM = maxVM;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    /**
     * JAVA, C or PYTHON.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    /**
     * Returns the list itself, so callers that add to or remove from it change this submission.
     */
    public List<DataStage> getStageIns() {
        return stageIns;
    }

    public void addStageIn(DataStage sin) {
        stageIns.add(sin);
    }

    /**
     * DataStage defines no equals, so this removes only that same entry object, not another entry
     * with the same fields.
     */
    public void removeStageIn(DataStage sin) {
        stageIns.remove(sin);
    }

    public List<DataStage> getStageOuts() {
        return stageOuts;
    }

    public void addStageOut(DataStage sout) {
        stageOuts.add(sout);
    }

    public void removeStageOut(DataStage sout) {
        stageOuts.remove(sout);
    }

    public DataStage getLogs() {
        return logs;
    }

    public void setLogs(DataStage logs) {
        this.logs = logs;
    }
}
