package com.zalderen.pmes.jobmanager.jobdispatcher;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.COMPSsExecutionThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.ExecutionThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.SingleExecutionThread;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.util.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 
 * The JobDispatcher class starts an execution thread for each job and keeps track of the running ones. 
 *
 *         
 */
public class JobDispatcher {

	/** Job dispatcher logger */
	private static final Logger logger = Logger.getLogger("pmes.JobManager.JobDispatcher");
	/**
	 * Read once at class load, so later log level changes are not seen.
	 */
	private static final boolean debug = logger.isDebugEnabled();

	/** Service manager configuration parameters. */
	private ConfigManager configManager = null;

	/** Execution threads of the running jobs, by job id */
	private Map<String, ExecutionThread> runningJobs = null;

	/**
	 * Constructor that only initializes private attributes
	 */
	public JobDispatcher() {

		try {
			logger.info("* Loading JobDispatcher");

			configManager = ConfigManager.getConfigManager();
			runningJobs = new ConcurrentHashMap<String, ExecutionThread>();

		} catch (Exception e) {
			logger.error("Error loading JobDispatcher: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * executeJob method recieves jobs from other managers to be executed
	 * 
	 * @throws Exception
	 */
	public void executeJob(JobInstance job) throws Exception {
		ExecutionThread exec = null;

		// A job of neither type leaves exec null, and put then throws NullPointerException because
		// ConcurrentHashMap rejects null values.
		if(job instanceof COMPSsJobInstance){
			exec = new COMPSsExecutionThread("Job "+job.getId()+" execution thread.",job);
		}
		if(job instanceof SingleJobInstance)
			exec = new SingleExecutionThread("Job "+job.getId()+" execution thread.",job);

		// Registered before start, so a quickly ending thread's notifyEndJob removes an existing
		// entry instead of racing the put.
		runningJobs.put(job.getId(), exec);
		exec.start();
	}
	
	/**
	 * An unknown Id makes get return null and throws NullPointerException.
	 */
	public void cancelJob(String Id) throws Exception {
		runningJobs.get(Id).cancel();
		runningJobs.remove(Id);
	}

	public void notifyEndJob(String Id) throws Exception {
		runningJobs.remove(Id);
		logger.debug("Job "+Id+" ended, notifying scheduler.");
		JobManager.getJobManager().getJobScheduler().notifyEndJob(Id);
	}
	

	/**
	 *  Forgets all running jobs
	 */
	public void cleanup() {
		// clean remaining jobs
		runningJobs.clear();
	}

}
