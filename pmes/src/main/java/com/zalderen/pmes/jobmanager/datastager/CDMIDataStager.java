/*
 * Moves a job's files between a CDMI storage service and the job's cloud VM, and uploads log files
 * from this host. For each data-staging entry, the CDMI reference is split into URI, user and
 * password. The URI is then split into an http server URL and a path. The CDMI client jar runs on
 * the VM over SSH with -g to download or -u to upload, and each argument is single-quoted. An
 * input entry whose file name equals the app name is fetched and unpacked by the deploy step
 * instead. Syslog entries and the job manager log are uploaded from this host with an in-process
 * CDMIClient. On a failure the error is stored on the job and in the database: input failures are
 * thrown again, and output failures mark the job FAILED.
 */
package com.zalderen.pmes.jobmanager.datastager;

import cdmiclient.CDMIClient;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Class that implements the data staging operations in 
 * CDMI cloud storage service
 */
public class CDMIDataStager implements DataStager {

	/**
	 * Static, so the config is read once when the class loads and is shared by every instance.
	 */
	private static ConfigManager configManager = ConfigManager.getConfigManager();
	/**
	 * Path of the client jar on the VM, not on this host; every SSH command below runs "java -jar"
	 * against it.
	 */
	private static String clientInstallPath = configManager.ADAPTORS_CLIENTS_INSTPATH + "/CDMI/CDMIClient.jar";
	/**
	 * Written again at the start of each staging call and read only in that call's failure
	 * handling.
	 */
	private boolean accounting = false;
	private Logger logger = null;
	private ResourceBroker cloudBroker = null;
	/**
	 * One SSH executor serves both staging methods; the private deploy step makes its own.
	 */
	private SSHExecutor executor = new SSHExecutor();

	/**
	* This constructor creates a new CDMIDataStager.
	*
	* @param cloudBroker The broker to the cloud.
	 * @param logger Logger for data staging
	 */
	public CDMIDataStager(ResourceBroker cloudBroker, Logger logger) {
		this.logger= logger;
		this.cloudBroker = cloudBroker;
	}

	/**
	 * This method dataSatges the input and outputs of COMPSs job in a CDMI cloudstorage service
	 *
	 * @param job Job application to submit operation.
	 * @param index Position in the data staging list
	 * @param direction This should be "in" or "out"
	 * @param reStaging true when staging again; skips logging and failure handling
	 * @exception Exception when input staging fails.
	 */
	public void dataStageCOMPSsJob(JobInstance job, int index, String direction, boolean reStaging) throws Exception {

		String serverURL = "";
		String sourcePath = "";
		String targetPath = "";
		String cdmiUri = "";
		String username = "";
		String password = "";
		String dirName = "";
		String fileName = "";
		String flag = "";
		// Accounting is used only when it is switched on both globally and for this job.
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		
	    String dataStageDirection = "";
        String executable = job.getExecutable();            

        // The optional Direction attribute changes how VM paths are built: "in" or "out" makes the
        // file name the VM path as given, and any other value puts it under the job's working
        // area. With no attribute it stays empty, so the equals checks below are safe.
        if (job.getDataStaging().get(index).
        		getOtherAttributes().get(new QName("Direction")) != null) 
        	dataStageDirection = job.getDataStaging().get(index).
        			getOtherAttributes().get(new QName("Direction"));
		
		// Input Staging
		if (direction.equals("in")) {
			
			// Nothing to download without a source, and an entry marked "out" is upload-only.
			if (job.getDataStaging().get(index).getSource() == null || 
					dataStageDirection.equals("out")) return;

			flag = "-g";
			dirName = job.getDataStaging().get(index).getFileName();
			fileName = dirName;			
			// The reference must carry user info; parseReference returns it as [uri, user,
			// password].
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
			cdmiUri = ref.get(0);
			username = ref.get(1);
			password = ref.get(2);

			// The app package is deployed and unpacked to the app deploy path instead of being
			// staged like a data file.
			if (job.getAppName().equals(dirName)) {
				this.deployAppPackage(job.getHostName(), username, password, cdmiUri, 
						configManager.APP_DEPLOY_PATH, logger);					            
				return;
			}

			String sourceURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(sourceURI,"/");
			serverURL = "http://" + st.nextToken();

			while (st.hasMoreElements()) {
				sourcePath = sourcePath + "/" + st.nextToken();
			}
			// Distinguishes between file and directory
			if (job.getDataStaging().get(index).getFileName().contains("/")) sourcePath = sourcePath + "/";

			// The tmp dir is joined to the name with no separator of its own.
			if (dataStageDirection.equals("in")) {
			    targetPath = dirName;                
			} else {
				targetPath = configManager.WORKINGDIR_PATH + "/" + job.getTmpDir() + dirName;
            }
			
		} else { // Output Staging 
			
			// The Compsslog, Syslog and plain branches below differ in where the local file is and
			// in how the upload is done.
			flag = "-u"; 
			if (job.getDataStaging().get(index).
					getOtherAttributes().get(new QName("Compsslog")) != null) {
				
				fileName = job.getDataStaging().get(index).getFileName(); 				
				
				// Without Direction "out", a COMPSs log is read from the VM user's home directory.
				if (dataStageDirection.equals("out")) {
					sourcePath = fileName;
				} else {
					sourcePath = "/home/" + configManager.CLOUD_VM_USER + "/" + fileName;  
                }

				List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
				cdmiUri = ref.get(0);
				username = ref.get(1);
				password = ref.get(2);

				String targetURI = cdmiUri.substring(6, cdmiUri.length());
				StringTokenizer st = new StringTokenizer(targetURI,"/");
				serverURL = "http://" + st.nextToken();

				while (st.hasMoreElements()) {
					targetPath = targetPath + "/" + st.nextToken();
				}			
			} else {			
				fileName = job.getDataStaging().get(index).getFileName();

				if (job.getDataStaging().get(index).getOtherAttributes().
						get(new QName("Syslog")) != null) { 
					// Adds the job id before the last four characters, e.g. "run.log" for job 42
					// becomes "run_42.log"; a name shorter than four characters makes substring
					// throw.
					String fileExten = fileName.substring(fileName.length()-4);
					fileName = fileName.substring(0, fileName.length()-4) + "_" + job.getId() + fileExten;                
					sourcePath = configManager.TEMP_DIR + "/" + fileName;   

					List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
					cdmiUri = ref.get(0);
					username = ref.get(1);
					password = ref.get(2);

					String targetURI = cdmiUri.substring(6, cdmiUri.length());
					StringTokenizer st = new StringTokenizer(targetURI,"/");
					serverURL = "http://" + st.nextToken();

					while (st.hasMoreElements()) {
						targetPath = targetPath + "/" + st.nextToken();
					}

					// Uploaded straight from this host's temp dir, not over SSH on the VM.
					CDMIClient cdmiClient = new CDMIClient(serverURL, username, password, false);
					int responseCode = cdmiClient.upload(sourcePath, targetPath);
					String code = String.valueOf(responseCode);
					// Only the first digit of the status code is checked.
					String codeType = code.substring(0, 1);

					// A 4xx or 5xx response or a code of 0 counts as failure. This exception is
					// thrown before the try below, so it reaches the caller without the error
					// message or status being stored.
					if (codeType.equals("4") || codeType.equals("5") || codeType.equals("0")) throw new Exception("Failed staging " 
							+ fileName + " from job: " + job.getJobName());

					return;

				} else {

					// An output entry with no target is skipped.
					if (job.getDataStaging().get(index).getTarget() == null) return;

					dirName = job.getDataStaging().get(index).getFileName();

					if (dataStageDirection.equals("out")) {
						sourcePath = dirName;
					} else {
						// In the COMPSs path, outputs are read from the job's working dir under
						// the executable's name. The single-job path reads them from the tmp-dir
						// area instead.
						sourcePath =  job.getWorkingDir() + "/" + executable + "/" + dirName; 
                    }

					List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
					cdmiUri = ref.get(0);
					username = ref.get(1);
					password = ref.get(2);

					String targetURI = cdmiUri.substring(6, cdmiUri.length());
					StringTokenizer st = new StringTokenizer(targetURI,"/");
					serverURL = "http://" + st.nextToken();

					while (st.hasMoreElements()) {
						targetPath = targetPath + "/" + st.nextToken();
					}			

					// Distinguishes between file and directory
					if (job.getDataStaging().get(index).getFileName().contains("/"))
						targetPath =  targetPath + "/";
				}
			}
		}

		// Everything in here, including a failed SSH call or an unexpected output, ends in the
		// Throwable handler below.
		try {
			// A re-stage neither logs nor records failures, so retries stay quiet.
			if (!reStaging) {
				if (job.getDataStaging().get(index).getFileName().contains("/")) {
					this.logger.info(" ");
					this.logger.info("Directory: " + dirName);
					this.logger.debug("Creation Flag: RECURSIVE");
				} else {
					this.logger.info(" ");
					this.logger.info("File: " + fileName);
				}

				// A missing source means an upload, so the VM is logged as the source and CDMI as
				// the target; otherwise the reverse.
				if (job.getDataStaging().get(index).getSource() == null) {
					this.logger.info("Source -> file://" + configManager.CLOUD_VM_USER + "@" 
							+ job.getHostName() + sourcePath);   
					this.logger.info("Target -> " + cdmiUri);
				} else {
					this.logger.info("Source -> " + cdmiUri);
					this.logger.info("Target -> file://" + configManager.CLOUD_VM_USER + "@" 
							+ job.getHostName() + targetPath);
				}
			}

			// Quoting keeps credentials and paths containing spaces or quotes as single arguments
			// in the remote shell.
			String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(serverURL) 
					+ " " + shellQuote(username) + " " + shellQuote(password) + " " + shellQuote(sourcePath) 
					+ " " + shellQuote(targetPath);				

			String line = "";
			try {
				line = this.executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);		
				// Success is judged only by the client's printed output containing this word; the
				// exit status is not checked.
				if (!line.contains("sucessfully")) 
					throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + line); 
			} catch (Exception e) {
				// The exception thrown just above is wrapped again here, so its message appears
				// nested inside this one.
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
			}

		} catch (Throwable t){
			// On a re-stage, or for a job already cancelled, the failure is swallowed and the
			// method returns normally.
			if (!reStaging) {
				String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();  

				// The stored message is the short form; the detailed error text from the caught
				// Throwable is dropped.
				if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
					job.setJobErrorMsg(errorMsg);
					DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());

					if (accounting)
						DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);

					// Input failures go to the caller. Output failures do not: they mark the job
					// FAILED in memory and in the database.
					if (!direction.equals("out")) {
						throw new Exception (errorMsg);
					} 
					job.setJobStatus(JobInstance.Status.FAILED, true);
					DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
				}
			}
		}
	}
	
	/**
	 * This method dataStages the input and outputs of the Java job in a CDMI cloudstorage service
	 *
	 * @param job Job application to submit operation.
	 * @param index Position in the data staging list
	 * @param direction This should be "in" or "out"
	 * @param reStaging true when staging again; skips logging and failure handling
	 * @exception Exception when input staging fails.
	 */
	public void dataStageSingleJob(JobInstance job, int index, String direction, boolean reStaging) throws Exception {
		
		String serverURL = "";
		String sourcePath = "";
		String targetPath = "";
		String cdmiUri = "";
		String username = "";
		String password = "";
		String dirName = "";
		String fileName = "";
		String flag = "";
		// Same flow as the COMPSs method; the two differ in the output branches and in where
		// outputs are read from.
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		
	    String dataStageDirection = "";

        if (job.getDataStaging().get(index).
        		getOtherAttributes().get(new QName("Direction")) != null) 
        	dataStageDirection = job.getDataStaging().get(index).
        			getOtherAttributes().get(new QName("Direction"));
        
        // Input Staging
		if (direction.equals("in")) {	
			
			// An entry with no source, or one marked "out", needs no download.
			if (job.getDataStaging().get(index).getSource() == null || 
					dataStageDirection.equals("out")) return;
			
			flag = "-g";
			dirName = job.getDataStaging().get(index).getFileName();
			fileName = dirName;
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
			cdmiUri = ref.get(0);
			username = ref.get(1);
			password = ref.get(2);
			
			if (job.getAppName().equals(dirName)) {					
				this.deployAppPackage(job.getHostName(), username, password, cdmiUri, 
						configManager.APP_DEPLOY_PATH, logger);					            
				return;
			}
			
			// Same split as elsewhere: the six-character prefix is dropped, the first token is the
			// host, and the other tokens form the path.
			String sourceURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(sourceURI,"/");
			serverURL = "http://" + st.nextToken();
			
			while (st.hasMoreElements()) {
				sourcePath = sourcePath + "/" + st.nextToken();
			}

			// Distinguishes between file and directory
			if (job.getDataStaging().get(index).getFileName().contains("/")) sourcePath = sourcePath + "/";
			
			// Direction "in" takes the name as the VM path as given; otherwise it goes under the
			// working dir and tmp dir.
			if (dataStageDirection.equals("in")) {
				targetPath = dirName;
			} else {
				targetPath = configManager.WORKINGDIR_PATH + "/" + job.getTmpDir() + dirName;
            }
			
		} else { // Output Staging 
			
			flag = "-u"; 
			// Unlike the COMPSs method, there is no Compsslog branch here.
			fileName = job.getDataStaging().get(index).getFileName();

			if (job.getDataStaging().get(index).getOtherAttributes().
					get(new QName("Syslog")) != null) { 
				// The file name gets the job id before its last four characters, as in the COMPSs
				// Syslog branch.
				String fileExten = fileName.substring(fileName.length()-4);
				fileName = fileName.substring(0, fileName.length()-4) + "_" + job.getId() + fileExten;                
				sourcePath = configManager.TEMP_DIR + "/" + fileName;     

				List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
				cdmiUri = ref.get(0);
				username = ref.get(1);
				password = ref.get(2);
				
				String targetURI = cdmiUri.substring(6, cdmiUri.length());
				StringTokenizer st = new StringTokenizer(targetURI,"/");
				serverURL = "http://" + st.nextToken();

				while (st.hasMoreElements()) {
					targetPath = targetPath + "/" + st.nextToken();
				}

				CDMIClient cdmiClient = new CDMIClient(serverURL, username, password, false);
				// Uploads directly from this host; a 4xx, 5xx or 0 code throws before the try
				// below, so no error is recorded on the job.
				int responseCode = cdmiClient.upload(sourcePath, targetPath);
				String code = String.valueOf(responseCode);
				String codeType = code.substring(0, 1);

				if (codeType.equals("4") || codeType.equals("5") || codeType.equals("0")) throw new Exception("Failed staging " 
						+ fileName + " from job: " + job.getJobName());

				// Skips the SSH command and the logging.
				return;	
	
			} else {	
				
				if (job.getDataStaging().get(index).getTarget() == null) return;
				
				dirName = job.getDataStaging().get(index).getFileName();

				if (dataStageDirection.equals("out")) {
					sourcePath = dirName;
				} else {
					// Unlike the COMPSs path, a slash is placed between the tmp dir and the name.
					sourcePath = configManager.WORKINGDIR_PATH + "/" + job.getTmpDir() + "/" + dirName;
                }
				
				List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
				cdmiUri = ref.get(0);
				username = ref.get(1);
				password = ref.get(2);
				
				String targetURI = cdmiUri.substring(6, cdmiUri.length());
				StringTokenizer st = new StringTokenizer(targetURI,"/");
				serverURL = "http://" + st.nextToken();
				
				while (st.hasMoreElements()) {
					targetPath = targetPath + "/" + st.nextToken();
				}

				// Distinguishes between file and directory
				if (job.getDataStaging().get(index).getFileName().contains("/")) 
					targetPath =  targetPath + "/";
			}
		}	
				
		// Same failure handling as the COMPSs method, except that the accounting update comes
		// before the error message is stored.
		try {
			if (!reStaging) {
				if (job.getDataStaging().get(index).getFileName().contains("/")) {
					this.logger.info(" ");
					this.logger.info("Directory: " + dirName);
					this.logger.debug("Creation Flag: RECURSIVE"); 
				} else {
					this.logger.info(" ");
					this.logger.info("File: " + fileName);
				}
				
				if (job.getDataStaging().get(index).getSource() == null) {
					this.logger.info("Source -> file://" + configManager.CLOUD_VM_USER + "@" 
							+ job.getHostName() + sourcePath);   
					this.logger.info("Target -> " + cdmiUri);
				} else {
					this.logger.info("Source -> " + cdmiUri);
					this.logger.info("Target -> file://" + configManager.CLOUD_VM_USER + "@" 
							+ job.getHostName() + targetPath);
				}
			}
			
			String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(serverURL) 
					+ " " + shellQuote(username) + " " + shellQuote(password) + " " + shellQuote(sourcePath) 
					+ " " + shellQuote(targetPath);				
			
			String line = "";
			try {
				line = this.executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);		
				if (!line.contains("sucessfully")) 
					throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + line); 
			} catch (Exception e) {
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
			}
			
		} catch (Throwable t){
			// Failures during a re-stage are ignored.
			if (!reStaging) {
				String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();  

				if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
					if (accounting)
						DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);

					job.setJobErrorMsg(errorMsg);
					DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());

					if (!direction.equals("out")) {
						throw new Exception (errorMsg);
					} 
					job.setJobStatus(JobInstance.Status.FAILED, true);
					DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
				}
			}
		}
	}
	
	/**
	 * This method dataStages the job manager log to a CDMI cloud storage service
	 *
	 * @param job Job application to submit operation.
	 * @param index Position in the data staging list
	 */
	public void dataStageJMLog(JobInstance job, int index) {
		// Every failure, including a bad response code, is only printed, so callers never see an
		// exception.
		try {
		
			String fileName = job.getDataStaging().get(index).getFileName();
			// The same job-id suffix rule applies: "jm.log" for job 7 becomes "jm_7.log" in the
			// temp dir.
			String fileExten = fileName.substring(fileName.length()-4);
			fileName = fileName.substring(0, fileName.length()-4) + "_" + job.getId() + fileExten;                
			String sourcePath = configManager.TEMP_DIR + "/" + fileName;    
			
			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String cdmiUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			
			String targetURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(targetURI,"/");
			String serverURL = "http://" + st.nextToken();
			
			String targetPath = "";
			while (st.hasMoreElements())
				targetPath = targetPath + "/" + st.nextToken();
	
			// The log is on the BES host itself, which is why it is uploaded in-process rather
			// than over SSH.
			logger.info("Source -> file://" + configManager.BES_USER + 
					"@" + configManager.BES_HOST + sourcePath);  
            this.logger.info("Target -> " + cdmiUri);
         
            CDMIClient cdmiClient = new CDMIClient(serverURL, username, password, false);
            int responseCode = cdmiClient.upload(sourcePath, targetPath);
            String code = String.valueOf(responseCode);
            String codeType = code.substring(0, 1);
            
            // A 4xx, 5xx or 0 response goes to the handler below, where it is printed.
            if (codeType.equals("4") || codeType.equals("5") || codeType.equals("0")) throw new Exception("Failed staging out job manager log " 
            		+ fileName + " from job: " + job.getJobName());
            
            return;
		
		} catch (Throwable t) { 
            t.printStackTrace();
        }
	}
	
	/**
	 * This method dataStages the app package to a target cloud VM
	 *
	 * @param IP Target VM IP
	 * @param job Job application to submit operation.
	 * @param index Position in the data staging list
	 */
	public void deployAppPackage(String IP, JobInstance job, int index) throws Exception {
		// Errors are printed and passed on to the caller.
		try {
			// Uses the entry's source reference, so the entry must have a source with user info.
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
			String cdmiUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);

			// The package is always placed under the configured app deploy path.
			this.deployAppPackage(IP, username, password, cdmiUri, 
					configManager.APP_DEPLOY_PATH, this.logger);	

		} catch (Throwable t) { 
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * This method parses the CDMI URI
	 *
	 * @param ref URI to parse
	 */
	public List<String> parseReference(String ref) throws MalformedURLException {
		String uri = "";
		String username = "";
		String password = "";
		// Indexes: 0 is the URI without credentials, 1 is the user, 2 is the password.
		List<String> cdmiRef = new ArrayList<String> (3);
		URL source = new URL(ref);

		uri = ref.replace(source.getUserInfo() + "@", "");

		// User info must have the form user:password, or tokenizing fails. The password is all
		// after the first colon: a:b:c gives password b:c.
		StringTokenizer st = new StringTokenizer(source.getUserInfo(), ":"); 
		username = st.nextToken();
		// Taken by substring rather than by a second token, so any colons after the first stay in
		// the password.
		password = source.getUserInfo().substring(username.length() + 1);

		cdmiRef.add(0, uri);
		cdmiRef.add(1, username);
		cdmiRef.add(2, password);

		return cdmiRef;
	}

	/**
	 * This method deploys and unpacks an application package from CDMI on a cloud VM
	 *
	 * @param IP Target VM IP address
	 * @param username CDMI username
	 * @param password CDMI password
	 * @param appPackage CDMI URI of the app package 
	 * @param home Path where the app package should be placed in the target machine
	 * @param logger Logger for data staging
	 * @exception Exception when deployment fails.
	 */
	private void deployAppPackage(String IP, String username, String password, String appPackage, 
			String home, Logger logger) throws Exception {

		// Read once so the debug lines below are built only when debug logging is on.
		boolean debug = logger.isDebugEnabled();
		String serverURL = null;
		String sourcePath = "";
		String appName = null;

		// The URI is split as in the staging methods: the first token is the host, the rest is the
		// CDMI path.
		String sourceURI = appPackage.substring(6, appPackage.length());
		StringTokenizer st = new StringTokenizer(sourceURI,"/");
		serverURL = "http://" + st.nextToken();

		while (st.hasMoreElements()) {
			String t = st.nextToken();
			sourcePath = sourcePath + "/" + t;
			// The last path token is the package name, e.g. /apps/pkg.tar.gz gives pkg.tar.gz;
			// with no path it stays null.
			appName = t;
		}        

		// The download goes to the given home directory, while the untar below always uses the
		// configured deploy path. The two match only when the caller passes that path, as both
		// callers here do.
		String targetPath = home + "/" + appName;
		logger.info("Deploying Application Package " + appName + " to " + IP + " machine.");                	
		if (debug) {
			logger.debug("Source URI -> " + appPackage); 
			logger.debug("Target URI -> file://" + configManager.CLOUD_VM_USER + 
					"@" + IP + targetPath); 
		}

		try {
			String command = "java -jar " + clientInstallPath + " -g " + shellQuote(serverURL) 
					+ " " + shellQuote(username) + " " + shellQuote(password) + " " + shellQuote(sourcePath) 
					+ " " + shellQuote(targetPath);				

			// A new executor per deploy, separate from the shared field.
			SSHExecutor executor = new SSHExecutor();
			String line = executor.execCommand(IP, configManager.CLOUD_VM_USER, command);

			// The download must report success before unpacking starts.
			if (!line.contains("sucessfully")) 
				throw new Exception("Error deploying application package " + appName 
						+ " to " + IP + " machine");

			// Untar package
			command = "tar xzf " + shellQuote(configManager.APP_DEPLOY_PATH + "/" + appName) + " -C " 
					+ shellQuote(configManager.APP_DEPLOY_PATH + "/");		
			// The untar output is not checked, so a failed extraction does not raise an error
			// here.
			executor.execCommand(IP, configManager.CLOUD_VM_USER, command);

		} catch (Exception e) {
			// Every failure, including the one thrown above, is turned into a message that names
			// the package and the machine.
			throw new Exception("Error deploying application package " + appName 
					+ " to " + IP + " machine with error: " + e.getMessage());
		}
	}

	/**
	 * Quotes a value as a single argument for the remote shell
	 *
	 * @param value Argument value
	 * @return The value enclosed in single quotes
	 */
	private static String shellQuote(String value) {
		// Each embedded single quote is closed, escaped and reopened, e.g. a'b becomes 'a'\''b'. A
		// null value becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
