package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.util.ConfigManager;

import org.apache.log4j.Logger;

/**
 * Checks the static pool's VMs every CLOUD_STATIC_POOL_CHECKRATE seconds: the pool ends the jobs
 * of a VM that no longer answers over SSH and replaces the VM (ResourcesPool.checkPoolAlive).
 */
public class CheckPoolAliveThread extends Thread {

	private static final Logger logger = Logger.getLogger("pmes.JobManager.ResourceManager.ResourcesPool");

	private ConfigManager configManager = ConfigManager.getConfigManager();

	/** Cleared by stop_thread */
	private volatile boolean thread_live = true;

	public CheckPoolAliveThread(String name) {
		super(name);
		setDaemon(true);
	}

	@Override
	public void run() {
		while (thread_live) {
			try {
				sleep(configManager.CLOUD_STATIC_POOL_CHECKRATE * 1000L);
				if (thread_live) {
					JobManager.getJobManager().getResourceManager().getResourcesPool().checkPoolAlive();
				}
			} catch (InterruptedException e) {
				// woken by stop_thread, the loop condition decides
			} catch (Exception e) {
				logger.error("Error checking the static pool: " + e);
			}
		}
	}

	/**
	 * Stops the checks; a check in progress completes.
	 */
	public void stop_thread() {
		thread_live = false;
		interrupt();
	}
}
