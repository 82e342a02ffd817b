package com.zalderen.pmes.jobmanager.jobdispatcher.execution;

/**
 * What the JobDispatcher needs of the thread that runs one job: start it, and cancel it while it
 * runs. The thread itself records the job's end and notifies the dispatcher.
 */
public interface ExecutionThread {

	/** Starts running the job (Thread.start) */
	public void start();

	/** Asks the running job to stop; the thread ends it as CANCELLED */
	public void cancel() throws Exception;
}
