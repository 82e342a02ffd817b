package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.Connector;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.PropertyType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URLFactory;

/**
 * Deals with the cloud provider: creates and terminates VMs through the provider's Connector
 * (the class ConfigManager.CLOUD_CONNECTOR names, loaded by reflection), answers from the
 * provider's VM plan (instance types, prices, images) and runs commands on VMs. It keeps the VMs
 * it created, with the name and holder they were created for, so that a job's VMs can be found
 * and ended.
 */
public class ResourceBroker {

	private static final Logger logger = Logger.getLogger("pmes.JobManager.ResourceManager.ResourceBroker");

	/** Connector property naming the file of the provider's VM plan */
	private static final String PLAN_FILE_PROPERTY = "plan-file";

	private ConfigManager configManager = ConfigManager.getConfigManager();

	private Connector connector = null;
	private TemplatesType plan = null;
	/** Why the connector could not be loaded, reported by every call that needs it */
	private String loadError = null;

	/** VMs created through this broker, by provider VM id */
	private final Map<String, VMRecord> vms = new ConcurrentHashMap<String, VMRecord>();

	/** A created VM with the name it was created under and its holder */
	private static class VMRecord {
		final VM vm;
		final String name;
		final String holder;
		final boolean isStatic;

		VMRecord(VM vm, String name, String holder, boolean isStatic) {
			this.vm = vm;
			this.name = name;
			this.holder = holder;
			this.isStatic = isStatic;
		}
	}

	/**
	 * Loads the main provider's connector and plan. A failure is logged and reported by the calls
	 * that need them, so the rest of the resource manager still works.
	 */
	public ResourceBroker() {
		try {
			logger.info("* Loading ResourceBroker for provider " + configManager.CLOUD_PROVIDER_NAME
					+ " (" + configManager.CLOUD_CONNECTOR + ")");
			connector = (Connector) Class.forName(configManager.CLOUD_CONNECTOR).getDeclaredConstructor().newInstance();
			plan = loadPlan();
		} catch (Throwable e) {
			Throwable cause = (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
			loadError = "Cannot load the connector " + configManager.CLOUD_CONNECTOR + " of provider "
					+ configManager.CLOUD_PROVIDER_NAME + ": " + cause;
			logger.error(loadError);
			connector = null;
		}
	}

	/** The plan file named by the provider's plan-file property (relative to $BESCONFIG_LOCATION) */
	private TemplatesType loadPlan() throws Exception {
		String planName = null;
		if (configManager.CLOUD_CONNECTOR_PROPS != null) {
			for (PropertyType prop : configManager.CLOUD_CONNECTOR_PROPS) {
				if (PLAN_FILE_PROPERTY.equals(prop.getName())) {
					planName = prop.getValue().trim();
				}
			}
		}
		if (planName == null) {
			throw new ConnectorException("provider " + configManager.CLOUD_PROVIDER_NAME + " has no " + PLAN_FILE_PROPERTY + " property");
		}
		File planFile = new File(planName);
		if (!planFile.isAbsolute() && System.getenv("BESCONFIG_LOCATION") != null) {
			planFile = new File(System.getenv("BESCONFIG_LOCATION"), planName);
		}
		return (TemplatesType) JAXBContext.newInstance(TemplatesType.class).createUnmarshaller().unmarshal(planFile);
	}

	private Connector getConnector() throws ConnectorException {
		if (connector == null) {
			throw new ConnectorException(loadError);
		}
		return connector;
	}

	private void checkProvider(String providerName) throws ConnectorException {
		if (providerName == null || !providerName.equals(configManager.CLOUD_PROVIDER_NAME)) {
			throw new ConnectorException("Unknown provider " + providerName);
		}
	}

	// ------------------------------------------------------------------ VM creation

	/**
	 * Creates the master VM of a COMPSs job and deploys the job's project and resources files to it.
	 *
	 * @return the master's IP
	 */
	public String createMaster(Session session, String masterName, String jobName, String userName, String resources,
			String project, String execName, String appName, String instanceCode, String Arch, String VMImage,
			Logger logger) throws Exception {
		logger.info("Creating master VM " + masterName + " (" + instanceCode + ", " + VMImage + ") for " + appName
				+ " (" + execName + ") of job " + jobName + " of " + userName);
		String IP = createVMRecord(masterName, masterName, instanceCode, Arch, VMImage, false, logger);
		try {
			deployCOMPSsConfigFiles(session, IP, project, resources, configManager.CLOUD_VM_USER,
					configManager.COMPSs_LOCATION, logger);
		} catch (Exception e) {
			terminateVM(IP);
			throw e;
		}
		return IP;
	}

	/**
	 * Creates a VM of the static pool, held by the pool's owner.
	 *
	 * @return the VM's IP
	 */
	public String createStaticVM(Session session, String masterName, String instanceCode, String Arch, String VMImage,
			Logger logger) throws Exception {
		String holder = configManager.CLOUD_STATIC_POOL_OWNER + "-" + configManager.CLOUD_STATIC_POOL_VMS_NAME;
		return createVMRecord(masterName, holder, instanceCode, Arch, VMImage, true, logger);
	}

	/**
	 * Creates the VM of a single job.
	 *
	 * @return the VM's IP
	 */
	public String createVM(Session session, String masterName, String jobName, String userName, String execName,
			String appName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {
		logger.info("Creating VM " + masterName + " (" + instanceCode + ", " + VMImage + ") for " + appName
				+ " (" + execName + ") of job " + jobName + " of " + userName);
		return createVMRecord(masterName, masterName, instanceCode, Arch, VMImage, false, logger);
	}

	/**
	 * Powers a VM on, waits until it is up, prepares its deployment directory and records it.
	 * A VM that fails any step is terminated.
	 */
	private String createVMRecord(String name, String holder, String instanceCode, String Arch, String VMImage,
			boolean isStatic, Logger logger) throws Exception {
		Connector con = getConnector();
		if (instanceCode == null) {
			throw new ConnectorException("No instance type given for VM " + name);
		}
		VM specs = getSpecs(configManager.CLOUD_PROVIDER_NAME, instanceCode);
		String resReq = specs.getCores() + " cores, " + specs.getMemory() + " GB memory, " + specs.getDisk() + " GB disk";
		String vmId = con.powerOn(holder, instanceCode, configManager.CLOUD_VM_USER, null, resReq, VMImage, plan);
		String IP = null;
		try {
			con.waitCreation(vmId);
			IP = con.getIP(vmId);
			new SSHExecutor().execCommand(IP, configManager.CLOUD_VM_USER,
					"mkdir -p " + configManager.APP_DEPLOY_PATH + " " + configManager.WORKINGDIR_PATH);
		} catch (Exception e) {
			logger.error("VM " + vmId + " of " + name + " failed to start: " + e.getMessage());
			try {
				con.terminateVM(vmId);
			} catch (ConnectorException e1) {
				logger.error("Error terminating failed VM " + vmId + ": " + e1.getMessage());
			}
			throw new ConnectorException("VM " + name + " could not be started: " + e.getMessage(), e);
		}
		VM vm = new VM(specs.getCores(), specs.getMemory(), specs.getDisk(), Arch, VMImage, specs.getPrice());
		vm.setId(vmId);
		vm.setIP(IP);
		vms.put(vmId, new VMRecord(vm, name, holder, isStatic));
		logger.info("VM " + vmId + " (" + IP + ") of " + name + " is up");
		return IP;
	}

	/**
	 * Copies the job's project and resources files (local paths) to the COMPSs configuration
	 * directories of the VM: <location>/configuration/xml/projects and .../resources.
	 */
	public void deployCOMPSsConfigFiles(Session session, String IP, String project, String resources, String username,
			String location, Logger logger) throws Exception {
		String[][] files = { { project, "projects" }, { resources, "resources" } };
		for (String[] f : files) {
			String source = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + f[0];
			String target = "file://" + username + "@" + IP + location + "/configuration/xml/" + f[1] + "/"
					+ new File(f[0]).getName();
			logger.debug("Deploying COMPSs " + f[1] + " file " + source + " -> " + target);
			try {
				org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(source), Flags.NONE.getValue());
				file.copy(URLFactory.createURL(target), Flags.OVERWRITE.getValue());
				file.close();
			} catch (Exception e) {
				throw new Exception("Failed deploying COMPSs " + f[1] + " file to " + IP + ": " + e.getMessage(), e);
			}
		}
	}

	// ------------------------------------------------------------------ plan

	/**
	 * The cheapest instance type of the provider with at least these cores, memory and disk.
	 */
	public String classifyMachine(int CPU, float memory, float disk, String providerName) throws ConnectorException {
		checkProvider(providerName);
		try {
			String type = getConnector().classifyMachine(CPU, memory, disk, plan);
			if (type == null) {
				throw new ConnectorException("No instance type of " + providerName + " has " + CPU + " cores, "
						+ memory + " GB of memory and " + disk + " GB of disk");
			}
			return type;
		} catch (IllegalArgumentException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * The provider's VM plan; null for another provider than the main one.
	 */
	public TemplatesType getCloudVMPlan(String providerName) {
		return (providerName != null && providerName.equals(configManager.CLOUD_PROVIDER_NAME)) ? plan : null;
	}

	/**
	 * Cores, memory, disk, architecture and price of an instance type.
	 *
	 * @throws IllegalArgumentException for an unknown provider or instance type
	 */
	public VM getSpecs(String providerName, String instance) {
		try {
			checkProvider(providerName);
			VM specs = getConnector().getVMSpecs(plan, instance);
			if (specs == null) {
				throw new IllegalArgumentException("No instance type " + instance + " at " + providerName);
			}
			return specs;
		} catch (ConnectorException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Hourly price of an instance type.
	 */
	public Float getPrice(String providerName, String instance) {
		return getSpecs(providerName, instance).getPrice();
	}

	/**
	 * Names of the images the provider's VMs can boot.
	 */
	public List<String> getImages() {
		List<String> images = new ArrayList<String>();
		if (plan != null) {
			for (TemplatesType.Image image : plan.getImage()) {
				images.add(image.getName());
			}
		}
		return images;
	}

	// ------------------------------------------------------------------ VMs

	/**
	 * Runs a command on a VM (by IP or id) over SSH.
	 */
	public void executeTask(String vmId, String user, String command) throws ConnectorException {
		VMRecord rec = vms.get(vmId);
		String IP = (rec != null) ? rec.vm.getIP() : vmId;
		new SSHExecutor().execCommand(IP, user, command);
	}

	/**
	 * Terminates the VM with this IP. The broker forgets the VM even when the provider fails to
	 * terminate it (the provider no longer knows it, or cannot be reached).
	 */
	public void terminateVM(String IP) throws Exception {
		VMRecord rec = findByIP(IP);
		try {
			getConnector().terminateVM(rec != null ? rec.vm.getId() : IP);
			logger.info("VM " + IP + " terminated");
		} finally {
			if (rec != null) {
				vms.remove(rec.vm.getId());
			}
		}
	}

	/**
	 * Terminates the VM with this provider id; forgotten by the broker as in terminateVM.
	 */
	public void terminateVMs(String vmId) throws Exception {
		try {
			getConnector().terminateVM(vmId);
			logger.info("VM " + vmId + " terminated");
		} finally {
			vms.remove(vmId);
		}
	}

	/**
	 * Terminates the VMs created for a job (a static pool VM the job used is left to the pool),
	 * and any other VM the provider holds for it.
	 */
	public void terminateVMs(JobInstance job) throws Exception {
		List<String> failures = new ArrayList<String>();
		for (VMRecord rec : new ArrayList<VMRecord>(vms.values())) {
			if (!rec.isStatic && belongsTo(rec, job)) {
				try {
					terminateVMs(rec.vm.getId());
				} catch (Exception e) {
					failures.add(e.getMessage());
				}
			}
		}
		try {
			getConnector().terminateVMs(job);
		} catch (ConnectorException e) {
			failures.add(e.getMessage());
		}
		if (!failures.isEmpty()) {
			throw new ConnectorException("Cannot terminate every VM of job " + job.getId() + ": " + failures);
		}
	}

	/**
	 * The VMs of a job: the one it runs on and those created under its id.
	 */
	public List<VM> getVMs(JobInstance job) throws Exception {
		List<VM> list = new ArrayList<VM>();
		for (VMRecord rec : vms.values()) {
			if (belongsTo(rec, job)) {
				list.add(rec.vm);
			}
		}
		return list;
	}

	/**
	 * The VMs created under this name or held by it.
	 */
	public List<VM> getVMs(String name) throws Exception {
		List<VM> list = new ArrayList<VM>();
		for (VMRecord rec : vms.values()) {
			if (name.equals(rec.name) || name.equals(rec.holder)) {
				list.add(rec.vm);
			}
		}
		return list;
	}

	/**
	 * Terminates the VMs still held for jobs. The static pool's VMs are left to the pool, which
	 * terminates them through terminateVM. Can be called again.
	 */
	public void cleanup() {
		for (VMRecord rec : new ArrayList<VMRecord>(vms.values())) {
			if (!rec.isStatic) {
				try {
					terminateVMs(rec.vm.getId());
				} catch (Exception e) {
					logger.error("Error terminating VM " + rec.vm.getId() + " (" + rec.vm.getIP() + "): " + e.getMessage());
				}
			}
		}
	}

	private boolean belongsTo(VMRecord rec, JobInstance job) {
		return (rec.name != null && rec.name.contains(job.getId()))
				|| (job.getHostName() != null && job.getHostName().equals(rec.vm.getIP()));
	}

	private VMRecord findByIP(String IP) {
		for (VMRecord rec : vms.values()) {
			if (rec.vm.getIP() != null && rec.vm.getIP().equals(IP)) {
				return rec;
			}
		}
		return null;
	}
}
