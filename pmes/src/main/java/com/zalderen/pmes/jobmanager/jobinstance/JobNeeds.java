package com.zalderen.pmes.jobmanager.jobinstance;

import java.io.Serializable;

/**
 * Resources a job asks for, computed from its JSDL. Stored as a serialized blob in the jobs and
 * accounting tables, so the fields must stay serializable.
 * cores and mem are the totals of all the job's VMs (the scheduler reserves them), the per VM
 * values and the VM count are kept as well.
 */
public class JobNeeds implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Total cores over all the job's VMs */
	private Integer cores;
	/** Total memory (GB) over all the job's VMs */
	private Float mem;
	/** Disk (GB) of each VM */
	private Float disk;
	/** Number of VMs the job may hold at most (master included) */
	private Integer numVMs;
	/** Wall clock limit in minutes */
	private Integer wallClockLimit;
	/** Provider instance type that fits one VM of the job */
	private String masterInstanceType;

	public JobNeeds(Integer cores, Float mem, Float disk, Integer numVMs, Integer wallClockLimit, String masterInstanceType) {
		this.cores = cores;
		this.mem = mem;
		this.disk = disk;
		this.numVMs = numVMs;
		this.wallClockLimit = wallClockLimit;
		this.masterInstanceType = masterInstanceType;
	}

	public Integer getCores() {
		return cores;
	}

	public Float getMem() {
		return mem;
	}

	public Float getDisk() {
		return disk;
	}

	public Integer getNumVMs() {
		return numVMs;
	}

	public Integer getWallClockLimit() {
		return wallClockLimit;
	}

	public String getMasterInstanceType() {
		return masterInstanceType;
	}

	public void setMasterInstanceType(String masterInstanceType) {
		this.masterInstanceType = masterInstanceType;
	}

	@Override
	public String toString() {
		return cores + " cores, " + mem + " GB memory, " + numVMs + " VMs of " + disk + " GB disk ("
				+ masterInstanceType + "), " + wallClockLimit + " min";
	}
}
