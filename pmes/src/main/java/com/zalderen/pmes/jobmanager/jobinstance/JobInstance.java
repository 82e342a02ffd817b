package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.types.bes.ApplicationType;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.RangeType;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.types.bes.ResourcesType;
import com.zalderen.pmes.types.compss.monitoring.COMPSsStateType;
import com.zalderen.pmes.util.ConfigManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;

/**
 * A job of the service, built from its JSDL. The JSDL stays the reference for everything the user
 * asked for (application, resources, data stagings); the rest is the job's run state, which the
 * execution threads change and DBController stores.
 */
public abstract class JobInstance implements com.zalderen.pmes.types.connectors.JobInstance {

	public enum Status {
		PENDING, RUNNING_STAGE_IN, RUNNING_EXECUTING, RUNNING_STAGE_OUT, FINISHED, FAILED, CANCELLED
	}

	/** Used when neither the JSDL nor the configuration gives a wall clock limit: one year, in minutes */
	private static final int UNLIMITED_WALLCLOCK = 60 * 24 * 365;

	protected ConfigManager configManager = ConfigManager.getConfigManager();

	private String id;
	private String userName;
	private JobDefinitionType jsdl;
	private String jobType = null;
	private Status jobStatus = Status.PENDING;
	private JobNeeds jobNeeds = null;

	// COMPSs data, null for other jobs
	private COMPSsStateType monitor = null;
	private String project = null;
	private String resources = null;

	private Date submitDate = null;
	private Date startingDate = null;
	private Date finishDate = null;
	private long startTime = 0;
	private long finishTime = 0;
	/** Seconds */
	private long elapsedTime = 0;
	/** Set when the job ends */
	private Float price = null;

	private String workingDir = null;
	/** Directory of the job under the shared working dir, relative and ending with "/" */
	private String tmpDir = null;
	private String hostName = null;
	private String jobErrorMsg = null;
	private boolean wallClockLimitReached = false;
	private boolean accountingEnabled = false;

	private transient Logger logger = null;

	protected JobInstance(String id, String userName, JobDefinitionType jsdl, String jobType) {
		this.id = id;
		this.userName = userName;
		this.jsdl = jsdl;
		this.jobType = jobType;
		this.tmpDir = "pmes_" + id + "/";
	}

	/**
	 * The SAGA description of the program that runs the job on its VM.
	 */
	public abstract JobDescription getJobDescription() throws Exception;

	/**
	 * Number of VMs the job may hold at once.
	 */
	public abstract int getNumOfVMs();

	/**
	 * Fills the description parts shared by all jobs: the program's standard output and error go
	 * to <jobName>_<id>.out / .err in TEMP_DIR, where the Syslog stage-outs read them.
	 */
	protected JobDescription createJobDescription(String executable, List<String> arguments, String workDir) throws Exception {
		JobDescription jd = JobFactory.createJobDescription();
		jd.setAttribute(JobDescription.EXECUTABLE, executable);
		jd.setVectorAttribute(JobDescription.ARGUMENTS, arguments.toArray(new String[arguments.size()]));
		if (workDir != null) {
			jd.setAttribute(JobDescription.WORKINGDIRECTORY, workDir);
		}
		jd.setAttribute(JobDescription.OUTPUT, getSysLogPath(".out"));
		jd.setAttribute(JobDescription.ERROR, getSysLogPath(".err"));
		return jd;
	}

	/**
	 * Local file in TEMP_DIR of one of the job's own logs, named as the Syslog stage-outs expect:
	 * <jobName>_<id><extension>.
	 */
	public String getSysLogPath(String extension) {
		return configManager.TEMP_DIR + "/" + getJobName() + "_" + id + extension;
	}

	/**
	 * The job's own log, written to <jobName>_<id>.log in TEMP_DIR (staged out as the job's
	 * Manager.log). Messages also reach the service log.
	 */
	public synchronized Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("pmes.JobManager.Job." + id);
			if (logger.getAppender("job-" + id) == null) {
				try {
					FileAppender appender = new FileAppender(new PatternLayout("%d{ISO8601} %-5p %m%n"),
							getSysLogPath(".log"), true);
					appender.setName("job-" + id);
					logger.addAppender(appender);
				} catch (IOException e) {
					Logger.getLogger("pmes.JobManager").error("Cannot open log file of job " + id + ": " + e);
				}
			}
		}
		return logger;
	}

	/**
	 * Closes the job's log file once the job has ended; a later getLogger() opens it again.
	 */
	public synchronized void closeLogger() {
		if (logger != null) {
			Appender appender = logger.getAppender("job-" + id);
			if (appender != null) {
				logger.removeAppender(appender);
				appender.close();
			}
			logger = null;
		}
	}

	/**
	 * Replaces the words the job generators put in paths (DEPLOYPATH, WORKINGDIR, SHAREDPOINT) by
	 * the server's paths: the application deployment path, the job's working dir and the job's
	 * directory in the shared disk, where the inputs are staged in.
	 */
	public String replacePlaceholders(String value) {
		if (value == null) {
			return null;
		}
		return value.replace(COMPSsJobGenerator.DEPLOYPATH, configManager.APP_DEPLOY_PATH)
				.replace(COMPSsJobGenerator.WORKINGDIR, getWorkingDir())
				.replace(COMPSsJobGenerator.SHAREDPOINT, getSharedPoint());
	}

	/**
	 * The job's directory in the shared working dir, without the trailing "/".
	 */
	public String getSharedPoint() {
		String dir = tmpDir.endsWith("/") ? tmpDir.substring(0, tmpDir.length() - 1) : tmpDir;
		return configManager.WORKINGDIR_PATH + "/" + dir;
	}

	/**
	 * The application arguments of the JSDL with the placeholders replaced.
	 */
	public List<String> getArguments() {
		List<String> args = new ArrayList<String>();
		HPCProfileApplicationType app = getHPCApplication();
		if (app != null) {
			for (String arg : app.getArgument()) {
				args.add(replacePlaceholders(arg));
			}
		}
		return args;
	}

	/**
	 * The needs of the job from its JSDL: per VM cores and memory times the number of VMs, the
	 * disk of a VM and the wall clock limit. The instance type is left unset.
	 */
	public JobNeeds getRequestedNeeds() {
		int n = getNumOfVMs();
		return new JobNeeds(getVMCores() * n, getVMMemory() * n, getDiskSize(), n, getWallClockLimit(), null);
	}

	/**
	 * The requested needs with the provider's instance type that fits one VM of the job.
	 *
	 * @throws Exception if no instance type of the provider fits
	 */
	public JobNeeds computeJobNeeds() throws Exception {
		JobNeeds needs = getRequestedNeeds();
		needs.setMasterInstanceType(JobManager.getJobManager().getResourceManager().classifyMachine(
				getVMCores(), getVMMemory(), getDiskSize(), configManager.CLOUD_PROVIDER_NAME));
		return needs;
	}

	// ---------------------------------------------------------------- JSDL

	private HPCProfileApplicationType getHPCApplication() {
		ApplicationType app = jsdl.getJobDescription().getApplication();
		if (app == null) {
			return null;
		}
		for (Object o : app.getAny()) {
			Object value = (o instanceof JAXBElement) ? ((JAXBElement<?>) o).getValue() : o;
			if (value instanceof HPCProfileApplicationType) {
				return (HPCProfileApplicationType) value;
			}
		}
		return null;
	}

	private ResourcesType getJsdlResources() {
		return jsdl.getJobDescription().getResources();
	}

	/** First exact value of a range value, or the upper bound of its first range; null if none */
	private static Double value(RangeValueType r) {
		if (r == null) {
			return null;
		}
		if (!r.getExact().isEmpty()) {
			return r.getExact().get(0).getValue();
		}
		if (!r.getRange().isEmpty() && r.getRange().get(0).getUpperBound() != null) {
			return r.getRange().get(0).getUpperBound().getValue();
		}
		return null;
	}

	public String getJobName() {
		return jsdl.getJobDescription().getJobIdentification().getJobName();
	}

	public String getAppdescription() {
		return jsdl.getJobDescription().getJobIdentification().getDescription();
	}

	public String getAppName() {
		return jsdl.getJobDescription().getApplication().getApplicationName();
	}

	public String getExecutable() {
		HPCProfileApplicationType app = getHPCApplication();
		return app == null ? null : app.getExecutable();
	}

	public List<DataStagingType> getDataStaging() {
		return jsdl.getJobDescription().getDataStaging();
	}

	public String getVMImage() {
		ResourcesType r = getJsdlResources();
		return (r == null || r.getOperatingSystem() == null) ? null : r.getOperatingSystem().getDescription();
	}

	public String getVMArch() {
		ResourcesType r = getJsdlResources();
		if (r == null || r.getCPUArchitecture() == null || r.getCPUArchitecture().getCPUArchitectureName() == null) {
			return null;
		}
		return r.getCPUArchitecture().getCPUArchitectureName().value();
	}

	/** Cores of each VM, 1 when the JSDL gives none */
	public Integer getVMCores() {
		ResourcesType r = getJsdlResources();
		Double v = r == null ? null : value(r.getIndividualCPUCount());
		return v == null ? 1 : v.intValue();
	}

	/** Memory (GB) of each VM, 1 when the JSDL gives none */
	public Float getVMMemory() {
		ResourcesType r = getJsdlResources();
		Double v = r == null ? null : value(r.getIndividualPhysicalMemory());
		return v == null ? 1f : v.floatValue();
	}

	/** Disk (GB) of each VM, 1 when the JSDL gives none */
	public Float getDiskSize() {
		ResourcesType r = getJsdlResources();
		Double v = r == null ? null : value(r.getIndividualDiskSpace());
		return v == null ? 1f : v.floatValue();
	}

	private RangeType getVMCountRange() {
		ResourcesType r = getJsdlResources();
		if (r == null || r.getTotalCPUCount() == null || r.getTotalCPUCount().getRange().isEmpty()) {
			return null;
		}
		return r.getTotalCPUCount().getRange().get(0);
	}

	public Integer getMinNumOfVMs() {
		RangeType range = getVMCountRange();
		return (range == null || range.getLowerBound() == null) ? 0 : (int) range.getLowerBound().getValue();
	}

	public Integer getMaxNumOfVMs() {
		RangeType range = getVMCountRange();
		return (range == null || range.getUpperBound() == null) ? 0 : (int) range.getUpperBound().getValue();
	}

	/**
	 * Wall clock limit in minutes: the JSDL's, bounded by the configured maximum. A job that gives
	 * none gets the maximum.
	 */
	public Integer getWallClockLimit() {
		ResourcesType r = getJsdlResources();
		Double v = r == null ? null : value(r.getIndividualCPUTime());
		int limit = v == null ? 0 : v.intValue();
		int max = 0;
		try {
			max = Integer.parseInt(configManager.JOB_MAXWALLCLOCKLIMIT);
		} catch (NumberFormatException e) {
			// no maximum configured
		}
		if (max > 0 && (limit <= 0 || limit > max)) {
			limit = max;
		}
		return limit > 0 ? limit : UNLIMITED_WALLCLOCK;
	}

	// ---------------------------------------------------------------- run state

	@Override
	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public JobDefinitionType getJsdl() {
		return jsdl;
	}

	public void setJsdl(JobDefinitionType jsdl) {
		this.jsdl = jsdl;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public Status getJobStatus() {
		return jobStatus;
	}

	/**
	 * @param logChange true to write the change in the job's log (false when a stored status is
	 *                  only read back)
	 */
	public void setJobStatus(Status status, boolean logChange) {
		this.jobStatus = status;
		if (logChange) {
			getLogger().info("Job " + getJobName() + " (" + id + ") status: " + status);
		}
	}

	public JobNeeds getJobNeeds() {
		return jobNeeds;
	}

	public void setJobNeeds(JobNeeds jobNeeds) {
		this.jobNeeds = jobNeeds;
	}

	public COMPSsStateType getMonitor() {
		return monitor;
	}

	public void setMonitor(COMPSsStateType monitor) {
		this.monitor = monitor;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}

	public Date getStartingDate() {
		return startingDate;
	}

	public void setStartingDate(Date startingDate) {
		this.startingDate = startingDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	/** Seconds between start and finish, or up to now while running; 0 if never started */
	public void calcElapsedTime() {
		if (startTime <= 0) {
			elapsedTime = 0;
		} else {
			long end = finishTime > 0 ? finishTime : System.currentTimeMillis();
			elapsedTime = (end - startTime) / 1000;
		}
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public void setTmpShareDiskDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getJobErrorMsg() {
		return jobErrorMsg;
	}

	public void setJobErrorMsg(String jobErrorMsg) {
		this.jobErrorMsg = jobErrorMsg;
	}

	public boolean isWallClockLimitReached() {
		return wallClockLimitReached;
	}

	public void setWallClockLimitReached() {
		this.wallClockLimitReached = true;
	}

	/** True when the job has an accounting record to update */
	public boolean isAccountingEnabled() {
		return accountingEnabled;
	}

	public void setAccountingEnabled(boolean accountingEnabled) {
		this.accountingEnabled = accountingEnabled;
	}
}
