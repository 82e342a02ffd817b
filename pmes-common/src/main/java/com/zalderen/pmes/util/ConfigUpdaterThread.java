/*
 * Loads an XML configuration file with JAXB and copies its values into the public fields of one
 * ConfigManager instance, then repeats the load periodically on its own thread. ConfigManager
 * calls updateConfig once itself and then start, so run only has to sleep and reload, until
 * stop_thread clears the flag and interrupts the sleep. The ConfigManager fields are shared with
 * every caller that reads them, and each reload overwrites them in place. A failed load is printed
 * and abandoned partway: fields assigned before the failure keep their new values, and the rest
 * keep their previous ones.
 */
package com.zalderen.pmes.util;

import com.zalderen.pmes.util.config.ObjectFactory;
import com.zalderen.pmes.util.config.PMESConfigType;
import com.zalderen.pmes.util.config.ProviderType;
import com.zalderen.pmes.util.config.StaticPoolType;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

/**
 * Takes care of reading the PMES configuration file for updating its contents.
 * 
 * 
 * 
 */
public class ConfigUpdaterThread extends Thread {

	/**
	 * Path of the XML file and the reload period in seconds; both are fixed at construction.
	 */
	private String projectFile = null;
	private int updateRate = 0;
	private PMESConfigType pmesConfig = null;
	private ConfigManager configManager = null;
	/**
	 * The loop in run continues while this is true; only stop_thread sets it to false.
	 */
	boolean thread_live = true;

	/**
	 * Constructor. Sets periodic iteration variables.
	 * 
	 * @param name
	 * @param projectFile
	 * @param updateRate
	 * @param configManager the instance whose fields each load sets
	 */
	public ConfigUpdaterThread(String name, String projectFile, int updateRate, ConfigManager configManager) {
		super(name);
		try {
			this.projectFile = projectFile;
			this.updateRate = updateRate;
			this.configManager = configManager;
                        
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Updates immediately config file and then sleeps 'updateRrate' seconds.
	 */
	public void run() {

		// The first load is done by ConfigManager before it starts this thread, so this sleeps
		// first and reloads after. An interrupt without stop_thread only skips one reload.
		while (thread_live) {

			try {

				// The period is converted from seconds to milliseconds: the default rate of "90"
				// gives a 90000 ms pause. An interrupt here skips the updateConfig call for this
				// round.
				sleep(updateRate * 1000);
				updateConfig();

			} catch (InterruptedException e) {}

		}

	}

	/**
	 * Initial file reading and parsing global variables.
	 */
	public void updateConfig() {

		// The whole load sits in one try, so the first exception ends it at that point.
		try {

			// Create the JAXB context & unmarshaller
			JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class
					.getPackage().getName());
			Unmarshaller m = jbc.createUnmarshaller();
			File f = new File(projectFile);

			// read from config file
			JAXBElement element = (JAXBElement) m.unmarshal(f);
			// The unmarshalled root comes wrapped in a JAXBElement, and its value is the
			// PMESConfigType tree that the rest of the load reads.
			pmesConfig = (PMESConfigType) element.getValue();

			// Parsing the global variables... //
			// ****Accessor Manager entries**********************************************************************************************************//
			configManager.SERVICE_ADDRESS = pmesConfig.getPMES().getAddress();
			configManager.BES_HOST = new URL(configManager.SERVICE_ADDRESS).getHost();
			configManager.BES_USER = pmesConfig.getPMES().getUser();
			// The key path is built from the user name: a user "pmes" gives
			// "/home/pmes/.ssh/id_dsa".
			configManager.BES_HOST_PRIVATEKEY = "/home/" + configManager.BES_USER + "/.ssh/id_dsa";
			configManager.TEMP_DIR = pmesConfig.getPMES().getTempDir();
			configManager.DATABASE_FILE = pmesConfig.getPMES().getUserDBFile();
			configManager.MAP_FILE = pmesConfig.getPMES().getUsersMapFile();

			// When the file gives no scheduler, the value from the default or from the last load
			// stays.
			if (pmesConfig.getPMES().getScheduler() != null)
				configManager.SCHEDULER = pmesConfig.getPMES().getScheduler();
			
			// These entries are written on every load with String.valueOf and have no presence
			// check, unlike the guarded entries.
			configManager.JOB_MAXWALLCLOCKLIMIT = String.valueOf(pmesConfig.getPMES().getMaxJobWallClock());
			configManager.REFRESHLOGS_TIME = String.valueOf(pmesConfig.getPMES().getUpdateLogsTime());
			configManager.CANCELLED_EXPIRATION_TIME = String.valueOf(pmesConfig.getPMES().getCancelledExpTime());
			configManager.FINISHED_EXPIRATION_TIME = String.valueOf(pmesConfig.getPMES().getFinishedExpTime());
			configManager.FAILED_EXPIRATION_TIME = String.valueOf(pmesConfig.getPMES().getFailedExpTime());
			configManager.EXPIRATION_CHECK_TIME = String.valueOf(pmesConfig.getPMES().getExpCheckTime());
			// *********************************************************************************************************************************//
			// ******Cloud Manager entries************//
			// Cloud Resource Pool.
			// Contains a list of resource Providers. The one typed as the
			// main provider tag is used as "main provider", the rest are kept as extra providers.
			configManager.CLOUD_EXTRA_PROVIDERS = new ArrayList<ProviderType>();
			
			// The extra-provider list is rebuilt on every load.
			for (ProviderType provider : pmesConfig.getRESOURCES().getCLOUD().getConnectors().getProvider()) {
				
				// A provider goes to the extra list when it has no type or a type other than the
				// main tag. If several providers carry the main tag, each overwrites the main
				// fields, so the last one in file order wins.
				if (provider.getType() != null){
					
					if(provider.getType().equals(configManager.CLOUD_MAIN_PROVIDER_TAG)){
						configManager.CLOUD_PROVIDER_NAME = provider.getName();
						configManager.CLOUD_SERVER = provider.getServer();
						configManager.CLOUD_CONNECTOR = provider.getImplementation();
						configManager.CLOUD_CONNECTOR_PROPS 	= provider.getProperties().getProperty();
					}
					else
						configManager.CLOUD_EXTRA_PROVIDERS.add(provider);
					
				}
				else
					configManager.CLOUD_EXTRA_PROVIDERS.add(provider);
			}
				
			// This is assigned without a check, so it replaces the "user" default on every load.
			configManager.CLOUD_VM_USER = pmesConfig.getRESOURCES().getCLOUD().getUser();
			// A zero means the element is not set: it keeps the previous value, by default "10".
			if (pmesConfig.getRESOURCES().getCLOUD().getMaxVMCreationTime() != 0)
				configManager.CLOUD_MAX_VM_CREATION_TIME = String
						.valueOf(pmesConfig.getRESOURCES().getCLOUD()
								.getMaxVMCreationTime());
			if (pmesConfig.getRESOURCES().getCLOUD().getDeploymentPath() != null)
				configManager.APP_DEPLOY_PATH = pmesConfig.getRESOURCES().getCLOUD()
						.getDeploymentPath();
			if (pmesConfig.getRESOURCES().getCLOUD().getWorkingDir() != null)
			{
				configManager.WORKINGDIR_PATH = pmesConfig.getRESOURCES().getCLOUD().getWorkingDir().getPath();
				configManager.WORKINGDIR_ISSHARED = pmesConfig.getRESOURCES().getCLOUD().getWorkingDir().isShared();
			}

			StaticPoolType pool = pmesConfig.getRESOURCES().getCLOUD().getResources().getStaticPool();
			if (pool != null) {
				// A zero thread count or check rate keeps the current value, by default 4 and 30
				// seconds.
				configManager.CLOUD_STATIC_POOL = pool.getResource();
				if (pool.getThreads() != 0) configManager.CLOUD_STATIC_POOL_THREADS = pool.getThreads();
				if (pool.getCheckRate() != 0) configManager.CLOUD_STATIC_POOL_CHECKRATE = pool.getCheckRate();
				if (pool.getOwner() != null) configManager.CLOUD_STATIC_POOL_OWNER = pool.getOwner();
				if (pool.getVMsName() != null) configManager.CLOUD_STATIC_POOL_VMS_NAME = pool.getVMsName();
			}
			configManager.CLOUD_RESOURCES_CORES = String.valueOf(pmesConfig.getRESOURCES()
					.getCLOUD().getResources().getMaxCores());
			configManager.CLOUD_RESOURCES_MEMORY = String.valueOf(pmesConfig.getRESOURCES()
					.getCLOUD().getResources().getMaxMemory());

			// *********************************************************************************************************************************//
			// *****COMPSs entries****************************************************************************//
			if (pmesConfig.getCOMPSs().getLocation() != null)
				configManager.COMPSs_LOCATION = pmesConfig.getCOMPSs().getLocation();

			if (pmesConfig.getCOMPSs().getWorkingDir() != null)
				configManager.COMPSs_WDIR = pmesConfig.getCOMPSs().getWorkingDir();

			if (pmesConfig.getCOMPSs().getConnector() != null)
				configManager.COMPSs_CONNECTOR = pmesConfig.getCOMPSs().getConnector();

			if (pmesConfig.getCOMPSs().getMonitorFreq() != 0)
				configManager.COMPSs_MONITORFREQ = pmesConfig.getCOMPSs()
						.getMonitorFreq();

			// Once set, COMPSs_MASTER_DEFINED and the MASTER_* values are not reset here, so they
			// persist even if a later file drops the Master element.
			if (pmesConfig.getCOMPSs().getMaster() != null) {
				configManager.COMPSs_MASTER_DEFINED = true;
				if (pmesConfig.getCOMPSs().getMaster().getCPU() != 0)
					configManager.MASTER_CPU_COUNT = String.valueOf(pmesConfig
							.getCOMPSs().getMaster().getCPU());
				// The size is stored with "f" appended: a memory of 2.5 becomes "2.5f".
				if (pmesConfig.getCOMPSs().getMaster().getMEM() != 0)
					configManager.MASTER_MEMORY_SIZE = String
							.valueOf(pmesConfig.getCOMPSs().getMaster().getMEM()
									+ "f");
				if (pmesConfig.getCOMPSs().getMaster().getDisk() != 0)
					configManager.MASTER_HOME_SIZE = String.valueOf(pmesConfig
							.getCOMPSs().getMaster().getDisk() + "f");
				if (pmesConfig.getCOMPSs().getMaster().getArch() != null)
					configManager.MASTER_ARCH = pmesConfig.getCOMPSs()
							.getMaster().getArch();
			}

			if (pmesConfig.getCOMPSs().getServices() != null)
				configManager.SERVICES = pmesConfig.getCOMPSs().getServices();

			// Accounting entries
			if(pmesConfig.getACCOUNTING() != null)
			{
				// Accounting is switched on while the section is present; no code here switches it
				// back off.
				configManager.ACCOUNTING = true;
				configManager.ACCOUNTING_ENDPOINT = pmesConfig.getACCOUNTING().getEndPoint();
				configManager.ACCOUNTING_USER    = pmesConfig.getACCOUNTING().getUser();
				configManager.ACCOUNTING_PASSWORD = pmesConfig.getACCOUNTING().getPassword();
				configManager.ACCOUNTING_OWNER    = pmesConfig.getACCOUNTING().getOwner();
			}
			//Adaptors
			if(pmesConfig.getADAPTORS() != null) {
				// The adaptor list is replaced only when the section exists; the install path is
				// replaced only when it is given.
				configManager.ADAPTORS_LIST = pmesConfig.getADAPTORS().getAdaptor();
				if (pmesConfig.getADAPTORS().getClientsInstallPath() != null)
					configManager.ADAPTORS_CLIENTS_INSTPATH = pmesConfig.getADAPTORS().getClientsInstallPath();
			}

		} catch (Exception e) {
			// The error is printed, and the thread keeps running and tries again after the next
			// sleep.
			e.printStackTrace();
		}

	}



	/**
	 * Causes the thread to cede and execution and finish.
	 */
	public void stop_thread() {
		// The flag is cleared before the interrupt, so when the interrupted sleep returns, the
		// loop sees false and run ends without waiting out the period. A load already in progress
		// still completes first.
		this.thread_live = false;
		this.interrupt();
	}

}
