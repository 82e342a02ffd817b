package com.zalderen.pmes.jobmanager.datastager;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

import java.net.MalformedURLException;
import java.util.List;

/**
 * This interface allows JobManager to interact with Cloud storage service
 * services in an uniform way, hiding implementation details.
 * Defines the operations that will be available for any
 * Cloud storage service.
 */
public interface DataStager {

    /**
     * This method dataSatges the input and outputs of COMPSs job in a cloudstorage service
     *
     * @param job Job application to submit operation.
     * @param index Position in the data staging list
     * @param direction This should be "in" or "out"
     * @param reStaging true when staging again
     * @exception Exception when staging fails.
     */
	public void dataStageCOMPSsJob(JobInstance job, int index, String direction, boolean reStaging) throws Exception;
	
	/**
     * This method dataSatges the input and outputs of the Java job in a cloudstorage service
     *
     * @param job Job application to submit operation.
     * @param index Position in the data staging list
     * @param direction This should be "in" or "out"
     * @param reStaging true when staging again
     * @exception Exception when staging fails.
     */
	public void dataStageSingleJob(JobInstance job, int index, String direction, boolean reStaging) throws Exception; 
	
	/**
     * This method dataSatges the job manager log to a cloudstorage service
     *
     * @param job Job application to submit operation.
     * @param index Position in the data staging list
     */
	public void dataStageJMLog(JobInstance job, int index); 
	
	/**
	 * This method parses a cloudstorage service URI
	 *
	 * @param ref Cloudstorage service URI to prase
	 * @return List of parameters necessary for a data staging operation in a cloudstorage service
	 */
	public List<String> parseReference(String ref) throws MalformedURLException;
	
	/**
	 * This method dataStages the app package to a target cloud VM
	 *
	 * @param IP Target VM IP
	 * @param job Job application to submit operation.
	 * @param index Position in the data staging list
	 */
	public void deployAppPackage(String IP, JobInstance job, int index) throws Exception;
}
