package com.zalderen.pmes.jobmanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.jobmanager.scheduler.JobScheduler;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.util.ConfigManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Entry point of the job engine. Holds every job of the service (loaded from the database at
 * start), hands new jobs to the scheduler, which starts them through the dispatcher when the
 * resource manager has their cores and memory, and cancels jobs.
 */
public class JobManager {

	private static final Logger logger = Logger.getLogger("pmes.JobManager");

	private static JobManager ref = null;

	private ConfigManager configManager = null;

	/** Every job of the service, by id */
	private Map<String, JobInstance> jobStore = null;

	private ResourceManager resourceManager = null;
	private JobDispatcher jobDispatcher = null;
	private JobScheduler jobScheduler = null;

	/**
	 * The job manager, started on first use.
	 */
	public static synchronized JobManager getJobManager() {
		if (ref == null) {
			ref = new JobManager();
			// Only once ref is set: starting jobs reaches getJobManager() again
			ref.recoverJobs();
		}
		return ref;
	}

	private JobManager() {
		logger.info("* Loading JobManager");
		configManager = ConfigManager.getConfigManager();
		jobStore = DBController.getJobs();
		resourceManager = new ResourceManager();
		jobDispatcher = new JobDispatcher();
		try {
			jobScheduler = JobScheduler.load(configManager.SCHEDULER);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the job scheduler " + configManager.SCHEDULER + ": " + e, e);
		}
		jobScheduler.setup(resourceManager, jobDispatcher);
		logger.info("JobManager loaded with " + jobStore.size() + " stored jobs.");
	}

	/**
	 * Takes up the stored jobs that had not ended: a waiting job is queued again; a job that was
	 * running when the service stopped lost its execution, so it ends FAILED.
	 */
	private void recoverJobs() {
		for (JobInstance job : jobStore.values()) {
			JobInstance.Status status = job.getJobStatus();
			if (status == JobInstance.Status.FINISHED || status == JobInstance.Status.FAILED
					|| status == JobInstance.Status.CANCELLED) {
				continue;
			}
			if (configManager.ACCOUNTING && !DBController.getAccountJobsById(job.getId()).isEmpty()) {
				job.setAccountingEnabled(true);
			}
			if (status == JobInstance.Status.PENDING) {
				logger.info("Queueing again pending job " + job.getId());
				try {
					if (job instanceof COMPSsJobInstance && !new java.io.File(job.getProject()).exists()) {
						((COMPSsJobInstance) job).writeCOMPSsConfigFiles(job.getJobNeeds().getMasterInstanceType());
					}
					jobScheduler.addJob(job);
				} catch (Exception e) {
					endJob(job, JobInstance.Status.FAILED, "Job " + job.getJobName() + " could not be queued again: " + e);
				}
			} else {
				endJob(job, JobInstance.Status.FAILED, "Job " + job.getJobName()
						+ " was interrupted by a restart of the service while " + status + ".");
			}
		}
	}

	/**
	 * Creates a job from its JSDL (a COMPSs job when its project names the COMPSs tag), stores it
	 * and queues it.
	 *
	 * @return the new job's id
	 */
	public String startJob(String user, JobDefinitionType jsdl) {
		String id = UUID.randomUUID().toString();
		JobInstance job;
		if (jsdl.getJobDescription().getJobIdentification() != null
				&& jsdl.getJobDescription().getJobIdentification().getJobProject().contains(configManager.COMPSs_JOB_TAG)) {
			job = new COMPSsJobInstance(id, user, jsdl);
		} else {
			job = new SingleJobInstance(id, user, jsdl);
		}
		job.setSubmitDate(Calendar.getInstance().getTime());
		job.setJobStatus(JobInstance.Status.PENDING, true);

		String errorMsg = null;
		try {
			job.setJobNeeds(job.computeJobNeeds());
			if (job instanceof COMPSsJobInstance) {
				((COMPSsJobInstance) job).writeCOMPSsConfigFiles(job.getJobNeeds().getMasterInstanceType());
			}
		} catch (Exception e) {
			errorMsg = "Job " + job.getJobName() + " cannot run on " + configManager.CLOUD_PROVIDER_NAME + ": " + e.getMessage();
			job.setJobNeeds(job.getRequestedNeeds());
		}

		DBController.insertJob(job);
		if (configManager.ACCOUNTING) {
			DBController.accountJob(job);
			job.setAccountingEnabled(true);
		}
		jobStore.put(id, job);
		logger.info("Job " + id + " (" + job.getJobName() + ") submitted by " + user + ", needs " + job.getJobNeeds());

		if (errorMsg != null) {
			logger.error(errorMsg);
			endJob(job, JobInstance.Status.FAILED, errorMsg);
		} else {
			jobScheduler.addJob(job);
		}
		return id;
	}

	/**
	 * Cancels a job: a waiting job ends CANCELLED at once, a running one is cancelled by its
	 * execution thread. A job that already ended is left as it is.
	 *
	 * @throws IllegalArgumentException for an unknown id
	 * @throws IllegalStateException if the running job cannot be cancelled
	 */
	public void terminateJob(String id) {
		JobInstance job = jobStore.get(id);
		if (job == null) {
			throw new IllegalArgumentException("Unknown job " + id);
		}
		if (jobScheduler.removeJob(id)) {
			logger.info("Cancelling job " + id + " before it started.");
			endJob(job, JobInstance.Status.CANCELLED, null);
			return;
		}
		JobInstance.Status status = job.getJobStatus();
		if (status == JobInstance.Status.FINISHED || status == JobInstance.Status.FAILED
				|| status == JobInstance.Status.CANCELLED) {
			logger.info("Job " + id + " already ended " + status + ", nothing to cancel.");
			return;
		}
		logger.info("Cancelling running job " + id);
		try {
			jobDispatcher.cancelJob(id);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot cancel job " + id + ": " + e, e);
		}
	}

	/** Records the end of a job that has no execution thread */
	public static void endJob(JobInstance job, JobInstance.Status status, String errorMsg) {
		job.setJobStatus(status, true);
		DBController.updateObject(job.getId(), "status", status);
		if (errorMsg != null) {
			job.setJobErrorMsg(errorMsg);
			job.getLogger().error(errorMsg);
			DBController.updateText(job.getId(), "errormsg", errorMsg);
		}
		job.setFinishTime(System.currentTimeMillis());
		DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
		Date finish = Calendar.getInstance().getTime();
		job.setFinishDate(finish);
		DBController.updateText(job.getId(), "finishdate", finish.toString());
		if (job.isAccountingEnabled()) {
			DBController.accountJobStatus(job.getId(), status);
		}
		job.closeLogger();
	}

	public Map<String, JobInstance> getJobStore() {
		return jobStore;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public JobDispatcher getJobDispatcher() {
		return jobDispatcher;
	}

	public JobScheduler getJobScheduler() {
		return jobScheduler;
	}

	/**
	 * Stops the engine: forgets the running jobs and releases the VMs. The next getJobManager()
	 * starts a new one from the database.
	 */
	public void cleanup() {
		synchronized (JobManager.class) {
			logger.info("Stopping JobManager");
			jobDispatcher.cleanup();
			resourceManager.cleanup();
			if (ref == this) {
				ref = null;
			}
		}
	}
}
