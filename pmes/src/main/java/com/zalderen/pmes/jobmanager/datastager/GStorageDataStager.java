/*
 * Stages job files in and out through a storage client jar, run either on the job's host over SSH
 * or as a local process. Each staging call turns one data-staging entry of a job, picked by index,
 * into a source and a target path. The choice depends on the requested direction and on the
 * entry's own Direction attribute. Most copies then go through one remote command whose paths are
 * single-quoted by shellQuote. Entries named like the application package go to deployAppPackage,
 * which copies the archive to the host and unpacks it there, while Syslog entries and the
 * job-manager log are copied locally from the temp directory.
 */
package com.zalderen.pmes.jobmanager.datastager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class GStorageDataStager implements DataStager {
	
	private static ConfigManager configManager = ConfigManager.getConfigManager();
    /**
     * Every copy, remote or local, runs this jar with -cp source target; the path is built once,
     * when the class loads, from the adaptor client install path.
     */
    private static String clientInstallPath = configManager.ADAPTORS_CLIENTS_INSTPATH + "/CYTATO/storageclient.jar";
	/**
	 * Recomputed at the start of each staging call from the global ACCOUNTING setting and the
	 * job's own flag; it decides whether a failure is also recorded as a CANCELLED status in the
	 * database.
	 */
	private boolean accounting = false;
	private Logger logger = null;
	private ResourceBroker cloudBroker = null;
	/**
	 * Shared by both staging methods for their remote copies; deployAppPackage builds its own
	 * instance instead.
	 */
	private SSHExecutor executor = new SSHExecutor();
    
    /**
    *
    * GStorage constructor, no session present.
    */
	public GStorageDataStager(ResourceBroker cloudBroker, Logger logger) {
		this.logger = logger;
		this.cloudBroker = cloudBroker;
	}
	
	 /**
	  * Builds source and target for the COMPSs job entry at index. On stage-out, Compsslog entries
	  * read from the bare file name or from the VM user's home directory. Syslog entries are
	  * copied locally and the method returns. Other entries read from the bare name or from the
	  * job's working dir plus the executable plus the name.
	  */
	 @Override
	 public void dataStageCOMPSsJob(JobInstance job, int index, String direction, boolean updating) throws Exception
	 {
		String sourceURI = "";
		String targetURI = "";
		String dirName = "";
		String fileName = "";
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		String dataStageDirection = "";

		String executable = job.getExecutable();
		// The Direction attribute is optional; when it is absent dataStageDirection stays empty,
		// matches neither "in" nor "out", and so falls to the else branches below.
		if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
		}
		if (direction.equals("in")) {
			
			if (job.getDataStaging().get(index).getSource() == null) return;
			
			// Data In - we get the information from the JSDL-Scripted Task
			
			if(dataStageDirection.equals("out")){
				// DataStageDirection = Out
				return;
			}
			
			// DataStageDirection = In
			fileName = dirName = job.getDataStaging().get(index).getFileName();
			sourceURI = job.getDataStaging().get(index).getSource().getURI();
			// The application archive is deployed and unpacked rather than copied as a plain file,
			// and staging of this entry ends here.
			if(job.getAppName().equals(dirName)) {
				deployAppPackage(job.getHostName(), job, index);	
				return;
		    }
			// With an entry Direction of "in" the target is the bare file name; otherwise it is
			// the working directory path plus the job's tmp dir plus the name.
			if(dataStageDirection.equals("in")){
				//Datastage in file into remote working dir
				targetURI = targetURI + dirName;
			}else{
				// Datastage in file into tmp dir - working indir (tmp)
				targetURI = targetURI + configManager.WORKINGDIR_PATH + "/" +job.getTmpDir()+ dirName;
			}
		} else {
				if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Compsslog")) != null) {
					// We feed the logs of COMPSS execution
					fileName = job.getDataStaging().get(index).getFileName();
					// Check Datastage direction
					if(dataStageDirection.equals("out")){
						// Taking logs from local dir
						sourceURI = sourceURI  + fileName;
					}else{
						// Taking logs from remote app dir
						sourceURI = sourceURI + "/home/"+ configManager.CLOUD_VM_USER + "/" + fileName;
					}
					targetURI = job.getDataStaging().get(index).getTarget().getURI();
				}else{
					
					fileName = job.getDataStaging().get(index).getFileName();
					
					// Syslog attribute set: copy the local log file from the temp dir
					if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
						// The last four characters are taken as the extension and the job id is
						// put before them: for job 42, run.log becomes run_42.log. A name shorter
						// than four characters makes substring throw.
						String fileExten = fileName.substring(fileName.length() - 4);
						fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
						sourceURI = sourceURI + configManager.TEMP_DIR + "/" + fileName;
						targetURI = job.getDataStaging().get(index).getTarget().getURI();
						// Passed as an argument array, so the paths reach the client without a
						// shell and need no quoting.
						String[] command = { "java", "-jar", clientInstallPath, "-cp", sourceURI, targetURI };
						
						try {
							executeLocalCommand(command);
						} catch (Exception e) {
							// This exception leaves the method directly, because the Syslog branch
							// sits outside the try below; no error message or status is stored for
							// it.
							throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
						}
						
						return;
					}
					
					// Other stage-out entries with no target are skipped without a copy.
					if (job.getDataStaging().get(index).getTarget() == null) return;
					dirName = job.getDataStaging().get(index).getFileName();

					// Check Datastage direction
					if(dataStageDirection.equals("out")){
						// Take out from local dir -> errors
						sourceURI = sourceURI  + dirName;
					}else{
						// Take out from remote app dir
						sourceURI = sourceURI + job.getWorkingDir() +"/"+ executable + "/"+ dirName;
					}
					targetURI = job.getDataStaging().get(index).getTarget().getURI();
				}
		}// End if StageType = out
		// Any Throwable from the copy, including the exception rethrown inside, lands in the outer
		// catch, which decides whether the failure reaches the caller.
		try {
			if (!updating) {
				 
				 // A slash in the entry name is only logged as a recursive directory transfer; the
				 // copy command is the same either way.
				 if(job.getDataStaging().get(index).getFileName().contains("/")) {
					 logger.info(" ");
					 logger.info("Directory: " + dirName);
					 logger.debug("Creation Flag: RECURSIVE");
				 } else {
					 logger.info(" ");
					 logger.info("File: " + fileName);
				 }
				 if(job.getDataStaging().get(index).getSource() == null) {
					 logger.info("Source -> " + configManager.CLOUD_VM_USER + "@" + job.getHostName() +  sourceURI);
					 logger.info("Target -> " + targetURI);
				 } else {
					 logger.info("Source -> " + sourceURI);
					 logger.info("Target -> " + targetURI);
				 }
			}	
			
			 // Each path is wrapped in single quotes, so spaces and shell characters in a URI
			 // reach the client as one argument.
			 String command = "java -jar " + clientInstallPath + " -cp " + shellQuote(sourceURI) + " " + shellQuote(targetURI);
			 
			 try {
				// The client runs on the job's host as the cloud VM user, so local and home-based
				// paths are resolved on that machine.
				executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
			} catch (Exception e) {
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
			}
			 
			} catch(Throwable t) {
				 // During an update run failures are dropped without a trace. Otherwise, unless
				 // the job is already cancelled, the error message is saved on the job and in the
				 // database. Stage-in failures are then rethrown, while stage-out failures only
				 // mark the job FAILED, so the caller's loop goes on to the remaining outputs.
				 if (!updating) {
					 String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
					 if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
						 if (accounting)
							 DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
						 
						 job.setJobErrorMsg(errorMsg);
						 DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
						 
						 if (!direction.equals("out")) {
							 throw new Exception(errorMsg);
						 } else {
							 job.setJobStatus(JobInstance.Status.FAILED, true);
							 DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
						 }
					 }
				 }
			}
		 }


	/**
	 * Same flow as the COMPSs variant, except that stage-out has no Compsslog case and reads
	 * non-local outputs from the working directory path plus the job's tmp dir.
	 */
	@Override
	public void dataStageSingleJob(JobInstance job, int index, String direction, boolean updating) throws Exception 
	{
		String sourceURI = "";
		String targetURI = "";
		String dirName = "";
		String fileName = "";
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		String dataStageDirection = "";
		
		if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
		}
		
		if (direction.equals("in")) {
			
			if (job.getDataStaging().get(index).getSource() == null) return;
			
			// Data In - we get the information from the JSDL-Scripted Task
			
			if(dataStageDirection.equals("out")){
				// DataStageDirection = Out
				return;
			}

			// DataStageDirection = In
			fileName = dirName = job.getDataStaging().get(index).getFileName();
			sourceURI = job.getDataStaging().get(index).getSource().getURI();
			if (job.getAppName().equals(dirName)) {
				deployAppPackage(job.getHostName(), job, index);
				return;
			}
			if (dataStageDirection.equals("in")) {
				targetURI = targetURI + dirName;
			} else {
				targetURI = targetURI + configManager.WORKINGDIR_PATH + "/" +job.getTmpDir()+ dirName;
			}
		} else {
			// putting the outputs of the SCRIPT
			
			fileName = job.getDataStaging().get(index).getFileName();
			
			if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
				String fileExten = fileName.substring(fileName.length() - 4);
				fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
				sourceURI = sourceURI + configManager.TEMP_DIR + "/" + fileName;
				targetURI = job.getDataStaging().get(index).getTarget().getURI();
				String[] command = { "java", "-jar", clientInstallPath, "-cp", sourceURI, targetURI };
				
				try {
					executeLocalCommand(command);
				} catch (Exception e) {
					throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
				}
				
				return;
			}
			
			if (job.getDataStaging().get(index).getTarget() == null) return;
			
			dirName = job.getDataStaging().get(index).getFileName();
			
			// Check Datastage direction
			if(dataStageDirection.equals("out")){
				// Take out from local dir -> errors
				sourceURI = sourceURI  + dirName;
			}else{
				// Take out from remote app dir
				sourceURI = sourceURI + configManager.WORKINGDIR_PATH + "/" + job.getTmpDir() + "/"+ dirName;
			}
			targetURI = job.getDataStaging().get(index).getTarget().getURI();
		}
		try {
			if (!updating) {
				
				if(job.getDataStaging().get(index).getFileName().contains("/")) {
					logger.info(" ");
					logger.info("Directory: " + dirName);
					logger.debug("Creation Flag: RECURSIVE");
				} else {
					logger.info(" ");
					logger.info("File: " + fileName);
				}
				if(job.getDataStaging().get(index).getSource() == null) {
					logger.info("Source -> file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() +  sourceURI);
					logger.info("Target -> " + targetURI);
				} else {
					logger.info("Source -> " + sourceURI);
					logger.info("Target -> " + targetURI);
				}
			}
			
			 String command = "java -jar " + clientInstallPath + " -cp " + shellQuote(sourceURI) + " " + shellQuote(targetURI);
			 
			 try {
				executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
			} catch (Exception e) {
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
			}
			 
		} catch(Throwable t) {
			if (!updating) {
				String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
				if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
					if (accounting)
						DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);	
						
					job.setJobErrorMsg(errorMsg);
					DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
					
					if (!direction.equals("out")) {
						throw new Exception(errorMsg);
					} else {
						job.setJobStatus(JobInstance.Status.FAILED, true);
						DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
					}	
				} 
			}
		}
	}

	/**
	 * Copies the job-manager log, renamed with the job id in the same way as Syslog entries, from
	 * the local temp directory to the entry's target. Every error, including a failed copy, is
	 * only printed as a stack trace, so callers never see it.
	 */
	@Override
	public void dataStageJMLog(JobInstance job, int index) {
		try {
			String sourceURI = "";
			String targetURI = "";
			String fileName = job.getDataStaging().get(index).getFileName();
			
			String fileExten = fileName.substring(fileName.length() - 4);
			fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
			sourceURI = sourceURI + configManager.TEMP_DIR + "/" + fileName;
			targetURI = job.getDataStaging().get(index).getTarget().getURI();
			logger.info("Source -> file://" + configManager.BES_USER + "@" + configManager.BES_HOST +  sourceURI);
			logger.info("Target -> " + targetURI);
			String[] command = { "java", "-jar", clientInstallPath, "-cp", sourceURI, targetURI };
			
			try {
				executeLocalCommand(command);
			} catch (Exception e) {
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName() + " | Error: " + e.getMessage());
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Copies the archive onto the host at the deploy path, then untars it in place, running both
	 * commands in that order over a new SSH executor; a failure in either is rethrown with the app
	 * name and host.
	 */
	@Override
	public void deployAppPackage(String IP, JobInstance job, int index) throws Exception {
    	boolean debug = logger.isDebugEnabled();
    	
    	String appName = null;
		String sourceURI = job.getDataStaging().get(index).getSource().getURI();
		String targetURI = "";
		
		// The archive name is the last slash-separated token, so a/b/app.tgz gives app.tgz; a URI
		// with no tokens leaves appName null.
		StringTokenizer st = new StringTokenizer(sourceURI, "/");
		while(st.hasMoreElements()) {
			appName = st.nextToken();
		}
		targetURI = targetURI + configManager.APP_DEPLOY_PATH + "/" + appName;
		
    	logger.info("Deploying Application Package " + appName + " to " + IP + " machine.");
		if (debug) {
	    	logger.debug("Source URI -> " + sourceURI);
	    	logger.debug("Target URI -> file://" + configManager.CLOUD_VM_USER + "@" + IP +  targetURI );
		}
    	
    	String command = "java -jar " + clientInstallPath + " -cp " + shellQuote(sourceURI) + " " + shellQuote(targetURI);
    	
    	try {
    		SSHExecutor executor = new SSHExecutor();
    		executor.execCommand(IP, configManager.CLOUD_VM_USER, command);
    		// Runs only after the copy returned, since extraction needs the archive already in the
    		// deploy directory.
    		command = "tar xzf " + shellQuote(configManager.APP_DEPLOY_PATH + "/" + appName) + " -C " + shellQuote(configManager.APP_DEPLOY_PATH + "/");
    		executor.execCommand(IP, configManager.CLOUD_VM_USER, command);
		} catch (Exception e) {
			throw new Exception("Error deploying application package " + appName + " to " + IP + " machine with error: " + e.getMessage());
		}	
	}
	
	@Override
	public List<String> parseReference(String ref) throws MalformedURLException{
		
		return new ArrayList<String>(3);
	}
	
	/**
	 * Each embedded quote closes the quoted run, adds an escaped quote and reopens it: it's
	 * becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Runs the client on this machine and waits for it to finish. On a non-zero exit the whole
	 * error output is printed to standard out, and the last stderr line becomes the exception
	 * message, which is null when stderr was empty.
	 */
	private void executeLocalCommand(String[] cmd) throws Exception {

		// The client's output is discarded and its error output read to the end before waiting,
		// so that no full pipe can stall it.
		Process proc = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin tells the client that no input will come.
		proc.getOutputStream().close();
		InputStream err = proc.getErrorStream();
		BufferedReader stderr = new BufferedReader(new InputStreamReader(err));
		StringBuilder errors = new StringBuilder();
		String line;
		String lastLine = null;
		while((line = stderr.readLine()) != null) {
			errors.append(line).append('\n');
			lastLine = line;
		}
		stderr.close();
		
		int exit = proc.waitFor();
	
		if (exit !=  0) {
			System.out.print(errors);
			// Report the last line of the error output
			throw new Exception(lastLine);
		}
	}
}
