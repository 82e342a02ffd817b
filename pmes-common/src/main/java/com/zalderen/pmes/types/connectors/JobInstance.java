package com.zalderen.pmes.types.connectors;

/**
 * What a connector needs of a job to act on all its VMs: the job identifier, which tells the
 * job's VMs apart from other holders'. The job manager's job instances implement it.
 */
public interface JobInstance {

	public String getId();
}
