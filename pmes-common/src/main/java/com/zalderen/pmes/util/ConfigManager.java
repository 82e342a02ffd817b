package com.zalderen.pmes.util;

import com.zalderen.pmes.loggers.Loggers;
import com.zalderen.pmes.util.config.AdaptorType;
import com.zalderen.pmes.util.config.PropertyType;
import com.zalderen.pmes.util.config.ProviderType;
import com.zalderen.pmes.util.config.ResourceType;
import com.zalderen.pmes.util.config.ServicesType;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads configuration file and parses its fields to global variables, which are
 * updated frequently
 * 
 */
public class ConfigManager {

	// Configuration Manager global variables
	private static ConfigManager ref = null;
	private ConfigUpdaterThread configUpdater = null;

	private static final Logger CMlogger = Logger
			.getLogger(Loggers.CM);

	// ACCESSOR MANAGER global variables (for ACCESSOR services)
	public String SERVICE_ADDRESS = null;
	public String BES_HOST = null;
	public String BES_USER = null;
	public String BES_HOST_PRIVATEKEY = null;
	public String BES_ADMINUSER = "admin";
	public String TEMP_DIR = null;
	public String DATABASE_FILE = null;
	public String MAP_FILE = null;

	/**
	 * Default scheduler class name, replaced only when the config names one.
	 */
	public String SCHEDULER = "com.zalderen.pmes.jobmanager.scheduler.SJNScheduler";
	public String JOB_MAXWALLCLOCKLIMIT;

	public String CANCELLED_EXPIRATION_TIME = null;
	public String FINISHED_EXPIRATION_TIME = null;
	public String FAILED_EXPIRATION_TIME = null;
	public String EXPIRATION_CHECK_TIME = null;
	/**
	 * Numeric settings are kept as strings and must be parsed where used.
	 */
	public String WALLCLOCKTHREAD_POLLTIME = "10";

	/**
	 * Seconds between config reloads. It is read once when the updater thread is built, so
	 * changing it later does not alter the period.
	 */
	public String CONFIG_UPDATERATE = "90";

	public String REFRESHLOGS_TIME = "5";

	public String SAGA_ADAPTOR = "javaGAT";
	
	/**
	 * Reloads only ever set this to true, never back to false.
	 */
	public Boolean WORKINGDIR_ISSHARED = false;
	public String  WORKINGDIR_PATH = "/sharedDisk";
	public String  WORKINGDIR_TMPDIR_PERMS = "777";

	public String COMPSs_JOB_TAG = "COMPSsJob";
	public String SINGLE_JOB_TAG = "SingleJob";

	// CLOUD variables
	public String CLOUD_MAIN_PROVIDER_TAG = "main";
	public String CLOUD_PROVIDER_NAME = null;
	public String CLOUD_SERVER = null;
	public String CLOUD_CONNECTOR = null;
	public List<PropertyType> CLOUD_CONNECTOR_PROPS = null;
	public List<ProviderType> CLOUD_EXTRA_PROVIDERS = null;
	public String CLOUD_VM_USER = "user";
	public String CLOUD_MAX_VM_CREATION_TIME = "10";
	public String APP_DEPLOY_PATH = "/home/user/apps";
	public String CLOUD_VM_WAITFORCREATION_POLLTIME = "5";

	public Integer CLOUD_MAX_ALLOWED_FAILURES = 36;

	public List<ResourceType> CLOUD_STATIC_POOL = null;
	public Integer CLOUD_STATIC_POOL_THREADS = 4;
	// Seconds between checks of the static pool.
	public Integer CLOUD_STATIC_POOL_CHECKRATE = 30;
	public String CLOUD_STATIC_POOL_OWNER = "pmes";
	public String CLOUD_STATIC_POOL_VMS_NAME = "static";
	public String CLOUD_RESOURCES_CORES = null;
	public String CLOUD_RESOURCES_MEMORY = null;

	public String CLOUD_ONE_USER = null;
	public String CLOUD_ONE_PWD = null;
	public String CLOUD_ONE_VMTEMPLATE = null;

	public ServicesType SERVICES = null;

	// COMPSS variables
	public String COMPSs_LOCATION = "/opt/COMPSs/Runtime";
	public String COMPSs_WDIR = "/home/user/IT";
	public String COMPSs_IDIR = "/opt/COMPSs/Runtime/scripts/system/";
	public String COMPSs_CONNECTOR = "dorrenor.connectors.emotivecloud.DRPSecureClientConnector";
	public String COMPSs_LOG = "it.log";
	public String COMPSs_MONITORLOG = "monitor.xml";
	public String COMPSs_RESOURCESLOG = "resources.log";
	public String COMPSs_JOBSLOG = "jobs";
	public String COMPSs_GENGRAPH = "true";
	public Integer COMPSs_MONITORFREQ = 2;
	// Word whose presence in COMPSs_LOG marks a failed COMPSs run.
	public String COMPSs_EXEC_ERROR_TAG = "ERROR";
	// Milliseconds between checks of a running job for a cancel request.
	public Integer JOB_RUNNING_CHECK_PERIOD = 1000;
	public String COMPSs_PREPTRACINGCMD = "prepare4tracing";
	public String COMPSs_GENTRACECMD = "gentrace";
	public String COMPSs_GRAPHTOPDFCMD = "gengraph";

	public Boolean COMPSs_MASTER_DEFINED = false;
	public String MASTER_CPU_COUNT = null;
	public String MASTER_MEMORY_SIZE = null;
	public String MASTER_HOME_SIZE = null;
	public String MASTER_ARCH = null;
	public String MASTER_IMAGE = null;

	//Accounting
	public boolean ACCOUNTING = false;
	public String	ACCOUNTING_ENDPOINT = null;
	public String	ACCOUNTING_USER		= null;
	public String	ACCOUNTING_PASSWORD	= null;
	public String	ACCOUNTING_OWNER	= null;
	public String 	ACCOUNTING_CREATORID	= "COMPSs";
	
	//Adaptors
	public List<AdaptorType> ADAPTORS_LIST = null;
	public String ADAPTORS_CLIENTS_INSTPATH = null;

	/**
	 * Returns instance of global configuration fields.
	 * 
	 * @return
	 */
	public static synchronized ConfigManager getConfigManager() {
		// Created on first call, after the file's first load. If the constructor throws, the
		// trace is printed, null is returned and the next call retries.
		if (ref == null)
			try {
				ref = new ConfigManager();
			} catch (Exception e) {
                            e.printStackTrace();
			}
		return ref;
	}

	/**
	 * Sets update time and path for PMES updater thread.
	 * 
	 * @throws Exception
	 */
	public ConfigManager() throws Exception {
		try {
			CMlogger.info("* Loading ConfigManager");
			// If BESCONFIG_LOCATION is unset, getenv returns null and the path becomes
			// "null/PMESConfig.xml".
			String projectFile = System.getenv("BESCONFIG_LOCATION") + "/PMESConfig.xml";

			// Create the thread supplying
			// it with the runnable object
			configUpdater = new ConfigUpdaterThread("PMES configuration loader thread", projectFile,
					Integer.parseInt(CONFIG_UPDATERATE), this);
			// Load once before returning, then start the thread for the periodic reloads
			configUpdater.updateConfig();
			configUpdater.start();

		} catch (Exception e) {
			CMlogger.error("Error loading ConfigManager: " + e);
                        e.printStackTrace();
		}
	}

	/**
	 * Stops further reloads; the fields keep their last loaded values.
	 */
	public void cleanup() {
		this.configUpdater.stop_thread();
	}

}
