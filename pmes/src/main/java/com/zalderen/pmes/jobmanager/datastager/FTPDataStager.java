/*
 * Copies job input and output files between FTP locations and a job's cloud VM or the BES host,
 * and deploys application packages onto VMs, using SAGA file and directory operations. Each
 * transfer parses an FTP reference into a bare URI plus credentials, attaches them to the shared
 * SAGA session as an "ftp" context, builds source and target URIs for the current phase, then
 * copies a single file or, when the entry's file name contains "/", a whole directory recursively.
 * A context added to the session is removed when that transfer's call ends. When accounting is on,
 * transferred megabytes are recorded through DBController, and a failure records an error message
 * on the job. Directory sizes are measured remotely with du over SSH, and packages are unpacked
 * with tar through the resource broker.
 */
package com.zalderen.pmes.jobmanager.datastager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.file.Directory;
import org.ogf.saga.file.File;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URLFactory;

public class FTPDataStager implements DataStager{
	private static ConfigManager configManager = ConfigManager.getConfigManager();
	/**
	 * Recomputed at the start of each dataStage call from the global flag and the job's own
	 * setting, so it describes the most recent staging call on this instance.
	 */
	private boolean accounting = false;
	/**
	 * Shared by every call; each transfer adds its FTP credential context here and removes it in a
	 * finally block so credentials do not accumulate across jobs.
	 */
	private Session session = null;
	private Logger logger = null;
	/**
	 * Used only to run the tar extraction command on the VM after a package is copied.
	 */
	private ResourceBroker resBroker = null;
	public FTPDataStager(Session session, ResourceBroker cloudBroker, Logger logger) {
		this.session = session;
		this.logger = logger;
		this.resBroker = cloudBroker;
	}
	
	// Data Stage In/Out COMPSs files
	@Override
	public void dataStageCOMPSsJob(JobInstance job, int index, String stagingLabel, boolean isRetry) throws Exception {
		// Stages entry number index of a COMPSs job for the phase named by stagingLabel ("in" or
		// anything else for out); isRetry suppresses logging and all job-state changes on failure.
		String sourceURI = "";
		String targetURI = "";
		String ftpUri = "";
		String username = "";
		String password = "";
		String dirName = "";
		String fileName = "";
		String fileExten = "";
		// Both the configured switch and the job flag must be on before any size is written to the
		// database.
		this.accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		String dataStageDirection = "";
		
		String executable = job.getExecutable();
		
		Context ftpContext = ContextFactory.createContext("ftp");
		// The optional Direction attribute restricts an entry to one phase and makes the explicit
		// source or target path the VM-side location; when absent, both phases run against default
		// directories.
		if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
		}
		
		// dataStaging In
		if (stagingLabel.equals("in")) {
			// An entry with no source, or one marked out-only, has nothing to fetch in this phase.
			if (job.getDataStaging().get(index).getSource() == null || dataStageDirection.equals("out"))
				return;
			// For stage-in the same name serves both as the logged file name and as the directory
			// name appended to the working directory.
			fileName = dirName = job.getDataStaging().get(index).getFileName();
			// Returns [uri without user info, username, password]; see parseReference.
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
			ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);
			
			// When the entry's file name equals the application name, the package is copied and
			// unpacked into APP_DEPLOY_PATH instead of being placed in the working directory, and
			// the method returns without the generic copy below.
			if(job.getAppName().equals(dirName)){
				// The application package is deployed instead of staged
				try {
					this.deployAppPackage(session, job.getHostName(), username, password, ftpUri, configManager.APP_DEPLOY_PATH, logger);
				} finally {
					session.removeContext(ftpContext);
				}
				return;
			}
			sourceURI = ftpUri;
			
			// DataStaging In to the explicitly given target path
			if(dataStageDirection.equals("in")){
				String path = new URI(job.getDataStaging().get(index).getTarget().getURI()).getPath();
				targetURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+path;
			} else{ // dataStaging In into working directory
				// Default stage-in target: WORKINGDIR_PATH + "/" + tmpDir + file name on the job's
				// VM, addressed as the cloud VM user.
				targetURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+configManager.WORKINGDIR_PATH+"/"+job.getTmpDir()+dirName;
			}
		// dataStaging Out
		} else {
			if (job.getDataStaging().get(index).getTarget() == null || dataStageDirection.equals("in"))
				return;
		
			// Staging out COMPSs log files
			if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Compsslog")) != null) {
				fileName = job.getDataStaging().get(index).getFileName();
                List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
        		ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

    			ftpContext.setAttribute("UserID", username);
    			ftpContext.setAttribute("UserPass", password);
	
    			session.addContext(ftpContext);

				// Staging out from the explicitly given source path
				if(dataStageDirection.equals("out")){
    				String path = new URI(job.getDataStaging().get(index).getSource().getURI()).getPath();
    				sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+path;
    			} else{ // Staging out from the VM user's home directory
    				sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+"/home/"+configManager.CLOUD_VM_USER+"/"+fileName;
    			}
    			targetURI = ftpUri;
               
           } else {    // dataStaging the outputs upon job completion
				fileName = job.getDataStaging().get(index).getFileName();
				// Staging Out log files from the BES temporary directory
				if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
					// Inserts the job id before the last four characters, assumed to be an
					// extension like ".log": "job.log" with id 42 becomes "job_42.log". Names
					// shorter than four characters throw here and are handled by no catch.
					fileExten = fileName.substring(fileName.length() - 4);
					fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
					List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
            		ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

        			ftpContext.setAttribute("UserID", username);
        			ftpContext.setAttribute("UserPass", password);

        			session.addContext(ftpContext);
    				// Syslog files live on the BES host's temp directory, not on the VM, so the
    				// source uses BES_USER and BES_HOST.
    				sourceURI = "file://"+configManager.BES_USER+"@"+configManager.BES_HOST+configManager.TEMP_DIR+"/"+fileName;				
					targetURI = ftpUri;
				} else {
					if (job.getDataStaging().get(index).getTarget() == null)	return;
                                                        
					dirName = job.getDataStaging().get(index).getFileName();
					List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
            		ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

        			ftpContext.setAttribute("UserID", username);
        			ftpContext.setAttribute("UserPass", password);

        			session.addContext(ftpContext);
					
					// dataStaging the output files from the explicitly given source path
					if(dataStageDirection.equals("out")){
	    				String path = new URI(job.getDataStaging().get(index).getSource().getURI()).getPath();
	    				sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+path;
	    			} else { 	// dataStaging the outputs from the job's working directory
						// COMPSs outputs are collected from the job's working directory under a
						// subdirectory named after the executable.
						sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+
								job.getWorkingDir()+"/"+executable+"/"+dirName;
					}
					targetURI = ftpUri;
				}
			}
		}
		
                // Everything from here on runs under a catch that turns any failure into job error
                // bookkeeping, and a finally that detaches the FTP context.
                try {
                    if (!isRetry) {
                            if (job.getDataStaging().get(index).getFileName().contains("/")) {
                                    logger.info(" ");
                                    logger.info("Directory: " + dirName);
                                    logger.debug("Creation Flag: RECURSIVE");
                            } else {
	                            logger.info(" ");
        	                    logger.info("File: " + fileName);
            	            }
                    	logger.info("Source -> " + sourceURI);
	                    logger.info("Target -> " + targetURI);
        	    }
		
            // A "/" anywhere in the entry's file name selects recursive directory transfer;
            // otherwise a single file is copied with overwrite.
            if (job.getDataStaging().get(index).getFileName().contains("/")) {	// put whole folder
                    Directory dir = FileFactory.createDirectory(session, URLFactory.createURL(sourceURI), Flags.RECURSIVE.getValue());
                    try {
                        String tURI = targetURI.substring(0, targetURI.length() - 1);

                        // An existing copy at target/fileName is removed recursively first, so the
                        // recursive copy starts with no prior destination directory.
                        if (dir.exists(URLFactory.createURL(tURI + "/" + job.getDataStaging().get(index).getFileName()))) {
                                logger.debug("Note: Directory exists on target, removing it.");
                                Directory targetDir = FileFactory.createDirectory(session, URLFactory.createURL(tURI + "/"
                                                + job.getDataStaging().get(index).getFileName()), Flags.RECURSIVE.getValue());
                                targetDir.remove(Flags.RECURSIVE.getValue());
                                targetDir.close();
                        }
                    
                        dir.copy(URLFactory.createURL(tURI), Flags.RECURSIVE.getValue());
						if(this.accounting){
							// Size is measured on the job's host after the copy and converted to
							// whole MiB by integer division: 5,000,000 bytes / 1,048,576 gives 4,
							// and anything under 1 MiB counts as 0.
							long size = retrieveDirSize(job.getHostName(),URLFactory.createURL(tURI).getPath()) / (1024 * 1024);
							if (stagingLabel.equals("in"))
								DBController.incrementDataIn(job, size);
							else
								DBController.incrementDataOut(job, size);
						}
    
                    } finally {
                        dir.close();
                    }

            } else {								// put single file
                    // The source file is opened with OVERWRITE so the following copy replaces any
                    // existing target file.
                    File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
                    try {
						if(this.accounting){
							// The size is read from the source before copying, truncated to whole
							// MiB as for directories.
							if (stagingLabel.equals("in"))
								DBController.incrementDataIn(job, file.getSize() / (1024 * 1024));
							else
								DBController.incrementDataOut(job, file.getSize() / (1024 * 1024));
						}
                    
                        file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
                    } finally {
                        file.close();
                    }
            }
			
		} 
		catch (Throwable t) {
			// only update the job state if it has not been canceled
            if (!isRetry) {
            	// Failures during a retry are swallowed with no state change, leaving the retry
            	// logic to decide.
            	String errorMsg = "Failed staging "+fileName+" of job: "+job.getJobName();
            	// A job already cancelled keeps its status and gets no error message.
            	if(!(job.getJobStatus() == JobInstance.Status.CANCELLED)){ 
            		if(this.accounting)	DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
            		job.setJobErrorMsg(errorMsg);
            		DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
					// A stage-in failure is rethrown so the caller stops the job; a stage-out
					// failure marks the job FAILED in memory and in the database instead of
					// throwing.
					if (!stagingLabel.equals("out"))        throw new Exception(errorMsg);
					else{
	            		job.setJobStatus(JobInstance.Status.FAILED, true);
	            		DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
					}
            	}
            }
		} finally {
			// Runs after both success and failure, including the rethrow above.
			session.removeContext(ftpContext);
		}
	}
	
	
	@Override
	public void dataStageSingleJob(JobInstance job, int index, String stagingLabel, boolean isRetry) throws Exception {
		// Same flow as dataStageCOMPSsJob with two differences: stage-out has no Compsslog case,
		// and default outputs come from WORKINGDIR_PATH/tmpDir/fileName rather than
		// workingDir/executable/fileName.
		String sourceURI = "";
		String targetURI = "";
		String ftpUri = "";
		String username = "";
		String password = "";
		String dirName = "";
		String fileName = "";
		String fileExten = "";
		this.accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		String dataStageDirection = "";
		
		Context ftpContext = ContextFactory.createContext("ftp");
		if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
		}
		
		//dataStaging In
		if (stagingLabel.equals("in")) {
			if (job.getDataStaging().get(index).getSource() == null || dataStageDirection.equals("out"))
				return;
			fileName = dirName = job.getDataStaging().get(index).getFileName();
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
			ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);
			
			if(job.getAppName().equals(dirName)){
				// The application package is deployed instead of staged
				try {
					this.deployAppPackage(session, job.getHostName(), username, password, ftpUri, configManager.APP_DEPLOY_PATH, logger);
				} finally {
					session.removeContext(ftpContext);
				}
				return;
			}
			sourceURI = ftpUri;
			
			// DataStaging In to the explicitly given target
			if(dataStageDirection.equals("in")){
				String path = new URI(job.getDataStaging().get(index).getTarget().getURI()).getPath();
				targetURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+path;
			} else{ // dataStaging In into working directory
				targetURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+configManager.WORKINGDIR_PATH+"/"+job.getTmpDir()+dirName;
			}
		}
		else{ // dataStaging Out
			// Only the Direction is checked here; the null-target check happens later and only for
			// non-Syslog entries.
			if (dataStageDirection.equals("in"))
				return;
			
			fileName = job.getDataStaging().get(index).getFileName();
			if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
				fileExten = fileName.substring(fileName.length() - 4);
				fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
				List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
        		ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

    			ftpContext.setAttribute("UserID", username);
    			ftpContext.setAttribute("UserPass", password);

    			session.addContext(ftpContext);
				sourceURI = "file://"+configManager.BES_USER+"@"+configManager.BES_HOST+configManager.TEMP_DIR+"/"+fileName;				
				targetURI = ftpUri;
			} else {
				if (job.getDataStaging().get(index).getTarget() == null)	return;
												
				dirName = job.getDataStaging().get(index).getFileName();
				List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
        		ftpUri = ref.get(0); username = ref.get(1); password = ref.get(2);

    			ftpContext.setAttribute("UserID", username);
    			ftpContext.setAttribute("UserPass", password);

    			session.addContext(ftpContext);
				
				// dataStaging the output files from the explicitly given source path
				if(dataStageDirection.equals("out")){
    				String path = new URI(job.getDataStaging().get(index).getSource().getURI()).getPath();
    				sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+path;
    			} else { 	// dataStaging the outputs from the working directory
					sourceURI = "file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+configManager.WORKINGDIR_PATH+"/"+job.getTmpDir()+"/"+dirName;
				}
				targetURI = ftpUri;
			}
		}
		
                try {
                    if (!isRetry) {
                            if (job.getDataStaging().get(index).getFileName().contains("/")) {
                                    logger.info(" ");
                                    logger.info("Directory: " + dirName);
                                    logger.debug("Creation Flag: RECURSIVE");
                            } else {
	                            logger.info(" ");
        	                    logger.info("File: " + fileName);
            	            }
                    	logger.info("Source -> " + sourceURI);
	                    logger.info("Target -> " + targetURI);
        	    }
		
            if (job.getDataStaging().get(index).getFileName().contains("/")) {	// put whole folder
                    Directory dir = FileFactory.createDirectory(session, URLFactory.createURL(sourceURI), Flags.RECURSIVE.getValue());
                    try {
                        String tURI = targetURI.substring(0, targetURI.length() - 1);

                        if (dir.exists(URLFactory.createURL(tURI + "/" + job.getDataStaging().get(index).getFileName()))) {
                                logger.debug("Note: Directory exists on target, removing it.");
                                Directory targetDir = FileFactory.createDirectory(session, URLFactory.createURL(tURI + "/"
                                                + job.getDataStaging().get(index).getFileName()), Flags.RECURSIVE.getValue());
                                targetDir.remove(Flags.RECURSIVE.getValue());
                                targetDir.close();
                        }
                    
                        dir.copy(URLFactory.createURL(tURI), Flags.RECURSIVE.getValue());
						if(this.accounting){
							long size = retrieveDirSize(job.getHostName(),URLFactory.createURL(tURI).getPath()) / (1024 * 1024);
							if (stagingLabel.equals("in"))
								DBController.incrementDataIn(job, size);
							else
								DBController.incrementDataOut(job, size);
						}
    
                    } finally {
                        dir.close();
                    }

            } else {								// put single file
                    File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
                    try {
						if(this.accounting){
							if (stagingLabel.equals("in"))
								DBController.incrementDataIn(job, file.getSize() / (1024 * 1024));
							else
								DBController.incrementDataOut(job, file.getSize() / (1024 * 1024));
						}
                    
                        file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
                    } finally {
                        file.close();
                    }
            }
			
		} 
		catch (Throwable t) { 
			// only update the job state if it has not been canceled
            if (!isRetry) {
            	// Failure handling matches dataStageCOMPSsJob: rethrow on stage-in, mark FAILED on
            	// stage-out, nothing when cancelled or retrying.
            	String errorMsg = "Failed staging "+fileName+" of job: "+job.getJobName();
            	if(!(job.getJobStatus() == JobInstance.Status.CANCELLED)){ 
            		if(this.accounting)	DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
            		job.setJobErrorMsg(errorMsg);
            		DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
					if (!stagingLabel.equals("out"))        throw new Exception(errorMsg);
					else{
	            		job.setJobStatus(JobInstance.Status.FAILED, true);
	            		DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
					}
            	}
            }
		} finally {
			session.removeContext(ftpContext);
		}
	}
	
	@Override
	public void dataStageJMLog(JobInstance job, int index){
		// Copies the job manager's own log from the BES temp directory to the entry's FTP target,
		// renamed with the job id as in the Syslog branches.
		String fileName = job.getDataStaging().get(index).getFileName();
		try {
			String fileExten = fileName.substring(fileName.length() - 4);
			fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
    		String ftpUri = ref.get(0); String username = ref.get(1); String password = ref.get(2);

			Context ftpContext = ContextFactory.createContext("ftp");
			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			
			session.addContext(ftpContext);
			String sourceURI = "file://"+configManager.BES_USER+"@"+configManager.BES_HOST+configManager.TEMP_DIR+"/"+fileName;				
			String targetURI = ftpUri;

			logger.debug("Source -> " + sourceURI);
			logger.debug("Target -> " + targetURI);


	        File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
			// Reads the accounting field as left by the last dataStage call rather than
			// recomputing it for this job.
			if(this.accounting)	DBController.incrementDataOut(job, file.getSize() / (1024 * 1024));

            file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
            file.close();
			
            session.removeContext(ftpContext);

		} catch (Throwable t) {
			// Errors are only printed; callers see no exception and the job state is not touched.
			t.printStackTrace();
		}
	}
	
	@Override
	public void deployAppPackage(String IP, JobInstance job, int index) throws Exception {
		try {
			// Uses the entry's source reference as the package location and always deploys into
			// APP_DEPLOY_PATH on the given IP.
			List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
    		String ftpUri = ref.get(0); String username = ref.get(1); String password = ref.get(2);
			this.deployAppPackage(session, IP, username, password, ftpUri, configManager.APP_DEPLOY_PATH, logger);

		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	
	// FTP related methods
	private void deployAppPackage(Session session, String IP, String username, String password, String appPackage, String home, Logger logger) throws Exception{
	      // Adds its own FTP context, so callers that already added one still get theirs removed
	      // independently.
	      boolean debug  = logger.isDebugEnabled();
	      String appName = null;
	      
	      String sourceURI = appPackage;
	      Context ftpContext = ContextFactory.createContext("ftp");
	      ftpContext.setAttribute("UserID", username);
	      ftpContext.setAttribute("UserPass", password);
	      session.addContext(ftpContext);
	      
	      // The application name is the last path element of the package URI
	      StringTokenizer st = new StringTokenizer(sourceURI, "/");
	      while(st.hasMoreElements()){
	    	  appName = st.nextToken();
	      }
	      
	      // The archive is placed under home on the VM; shown callers pass APP_DEPLOY_PATH, which
	      // is the directory the tar command reads from.
	      String targetURI = "file://"+configManager.CLOUD_VM_USER+"@"+IP+home+"/"+appName;
	      logger.info("Deploying Application Package "+appName+" to "+IP+" machine.");
	      if (debug) {
	    	  logger.debug("Source URI -> " + sourceURI);
	    	  logger.debug("Target URI -> " + targetURI);
	      }
	      try {
	    	  File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
	    	  file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
	    	  file.close();
	    	  // Extracts the gzip tarball in place; only the archive name is shell-quoted, the
	    	  // configured path is inserted as is.
	    	  String command = "tar xzf "+configManager.APP_DEPLOY_PATH+"/"+shellQuote(appName)+" -C "+configManager.APP_DEPLOY_PATH+"/";
	    	  resBroker.executeTask(IP, configManager.CLOUD_VM_USER, command);
	      } catch (Throwable t) {
    		  	t.printStackTrace();
				throw new Exception("Error deploying application package "+appName+" to "+IP+" machine | Error -> "+t);
	      } finally {
			  session.removeContext(ftpContext);
	      }

	}
	

	@Override
	public List<String> parseReference(String ref) throws MalformedURLException {
		String uri = "";
		String username = "";
		String password = "";
		List<String> ftpRef = new ArrayList<String>(3);
		
		// Strips the user info from the URI and splits it into user and password
		URL source = new URL(ref);
		uri = ref.replace(source.getUserInfo()+"@", "");
		StringTokenizer st = new StringTokenizer(source.getUserInfo(), ":");
		username = st.nextToken();
		// Takes everything after the first colon, so a password may itself contain colons: "pa:ss"
		// above.
		password = source.getUserInfo().substring(username.length() + 1);
		
		ftpRef.add(0,uri);
		ftpRef.add(1,username);
		ftpRef.add(2,password);
		return ftpRef;
	}
	
	private long retrieveDirSize(String IP, String path) throws Exception{
		long size = 0;
		try{
			// du -sb prints the apparent size in bytes followed by the path; awk keeps only the
			// byte count.
			String command = "du -sb "+shellQuote(path)+" | awk '{print $1}'";
			SSHExecutor executor = new SSHExecutor();
			String line = executor.execCommand(IP, configManager.CLOUD_VM_USER, command);
			// Any non-numeric output, such as an SSH error message, fails parsing and is rethrown
			// below as a generic Exception.
			size = Long.parseLong(line);
		}catch(Exception e){
			size = 0;
			throw new Exception("Failed getting directory size. Error: "+e.getMessage());
		}
		
		return size;
	}

	// Quotes a value as a single shell word
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and rewrites each embedded quote as '\'' (close,
		// escaped quote, reopen): O'x becomes 'O'\''x'. Null becomes an empty quoted word.
		if (value == null) return "''";
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
