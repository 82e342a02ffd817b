package com.zalderen.pmes.jobmanager.scheduler;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Queues the submitted jobs and starts them when the ResourceManager has their cores and memory.
 * The next job to start is the first of the queue in the order the implementation gives; while its
 * cores or memory are not free, it and the jobs after it wait until a running job ends and frees
 * its share. Implementations are loaded by class name (ConfigManager.SCHEDULER) and need a public
 * constructor without arguments.
 */
public abstract class JobScheduler {

	protected static final Logger logger = Logger.getLogger("pmes.JobManager.JobScheduler");

	protected ResourceManager resManager = null;
	protected JobDispatcher jobDispatcher = null;

	/** Jobs waiting to start */
	private final List<JobInstance> queue = new ArrayList<JobInstance>();
	/** Started jobs with the cores and memory reserved for them, by job id, freed when they end */
	private final Map<String, Reservation> reserved = new HashMap<String, Reservation>();

	private static class Reservation {
		final JobInstance job;
		final int cores;
		final float mem;

		Reservation(JobInstance job, JobNeeds needs) {
			this.job = job;
			this.cores = needs.getCores();
			this.mem = needs.getMem();
		}
	}

	/**
	 * Creates the scheduler named by className.
	 */
	public static JobScheduler load(String className) throws Exception {
		return (JobScheduler) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Gives the scheduler the resource bookkeeping it reserves from and the dispatcher it starts
	 * jobs with.
	 */
	public void setup(ResourceManager resManager, JobDispatcher jobDispatcher) {
		this.resManager = resManager;
		this.jobDispatcher = jobDispatcher;
	}

	/**
	 * Order of the queue: the first job is the next to start.
	 */
	protected abstract Comparator<JobInstance> getOrder();

	/**
	 * Queues a job and starts what can start. A job needing more cores or memory than the service
	 * has in total could never start: it ends FAILED at once.
	 */
	public synchronized void addJob(JobInstance job) {
		JobNeeds needs = job.getJobNeeds();
		if (needs.getCores() > resManager.getTotalCores() || needs.getMem() > resManager.getTotalMemory()) {
			String errorMsg = "Job " + job.getJobName() + " needs " + needs.getCores() + " cores and "
					+ needs.getMem() + " GB, more than the " + resManager.getTotalCores() + " cores and "
					+ resManager.getTotalMemory() + " GB of the service.";
			logger.error(errorMsg);
			JobManager.endJob(job, JobInstance.Status.FAILED, errorMsg);
			return;
		}
		queue.add(job);
		logger.info("Job " + job.getId() + " queued (" + needs + "), " + queue.size() + " waiting.");
		schedule();
	}

	/**
	 * Takes a job out of the queue.
	 *
	 * @return true if the job was waiting (so it never started)
	 */
	public synchronized boolean removeJob(String id) {
		for (JobInstance job : queue) {
			if (job.getId().equals(id)) {
				queue.remove(job);
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when a started job ends: frees what was reserved for it, closes its log file and
	 * starts what can start.
	 */
	public synchronized void notifyEndJob(String id) {
		Reservation r = reserved.remove(id);
		if (r != null) {
			resManager.freeResources(r.cores, r.mem);
			r.job.closeLogger();
		}
		schedule();
	}

	/**
	 * Starts jobs in queue order while the next one's cores and memory can be reserved.
	 */
	protected synchronized void schedule() {
		Collections.sort(queue, getOrder());
		while (!queue.isEmpty()) {
			JobInstance job = queue.get(0);
			JobNeeds needs = job.getJobNeeds();
			if (!resManager.reserveResources(needs.getCores(), needs.getMem())) {
				logger.info("Job " + job.getId() + " waits for " + needs.getCores() + " cores and " + needs.getMem() + " GB.");
				return;
			}
			queue.remove(0);
			reserved.put(job.getId(), new Reservation(job, needs));
			try {
				logger.info("Starting job " + job.getId());
				dispatch(job);
			} catch (Exception e) {
				logger.error("Error starting job " + job.getId() + ": " + e);
				reserved.remove(job.getId());
				resManager.freeResources(needs.getCores(), needs.getMem());
				JobManager.endJob(job, JobInstance.Status.FAILED, "Job " + job.getJobName() + " could not be started: " + e);
			}
		}
	}

	/**
	 * Hands a job whose resources are reserved to the dispatcher.
	 */
	protected void dispatch(JobInstance job) throws Exception {
		jobDispatcher.executeJob(job);
	}
}
