/*
 * Plain holder of a job's core and memory usage. Each value starts at zero, so a fresh instance
 * reads as empty, but the setters accept null. The percentages are stored as given and setting a
 * used or total amount never recomputes them, so after setting 2 of 8 cores the caller must also
 * set the cores percentage.
 */
package com.zalderen.pmes.client.types;

/**
 * Share of the service's cores and memory (GB) that a job uses: used and total amounts and the
 * used percentage of each.
 */
public class SystemStatus {

	private Integer usedCores = 0;
	private Integer totalCores = 0;
	private Float percentageCoresInUse = 0f;
	private Float usedMemory = 0f;
	private Float totalMemory = 0f;
	private Float percentageMemoryInUse = 0f;

	public Integer getUsedCores() {
		return usedCores;
	}

	public void setUsedCores(Integer usedCores) {
		this.usedCores = usedCores;
	}

	public Integer getTotalCores() {
		return totalCores;
	}

	public void setTotalCores(Integer totalCores) {
		this.totalCores = totalCores;
	}

	public Float getPercentageCoresInUse() {
		return percentageCoresInUse;
	}

	public void setPercentageCoresInUse(Float percentageCoresInUse) {
		this.percentageCoresInUse = percentageCoresInUse;
	}

	public Float getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(Float usedMemory) {
		this.usedMemory = usedMemory;
	}

	public Float getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(Float totalMemory) {
		this.totalMemory = totalMemory;
	}

	public Float getPercentageMemoryInUse() {
		return percentageMemoryInUse;
	}

	public void setPercentageMemoryInUse(Float percentageMemoryInUse) {
		this.percentageMemoryInUse = percentageMemoryInUse;
	}
}
