/*
 * Keeps one job's files current while it runs: on a fixed interval the thread stages the job's
 * output files and, for COMPSs jobs, copies the monitor XML from the job's VM to a local temp
 * directory, parses it with JAXB, and stores the result on the job and in the database. A single
 * SSH session, created in the constructor, serves both the staging and the copy until the loop
 * ends and the session is closed. stop_thread ends the loop by clearing the live flag.
 */
package com.zalderen.pmes.jobmanager.jobdispatcher;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.datastager.JobDataStager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.util.ConfigManager;

import com.zalderen.pmes.types.compss.monitoring.COMPSsStateType;
import com.zalderen.pmes.types.compss.monitoring.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.file.File;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URLFactory;

public class FilesUpdaterThread extends Thread{

	/** Task manager configuration parameters. */
	private ConfigManager configManager = null;

	/** Whether accounting is enabled for this job. */
	private boolean accounting = false;
	private JobInstance job;

	/** This attribute controls this thread execution. */
	volatile boolean thread_live=true;

	private Session session = null;

	private JobDataStager dataStager = null;


	public FilesUpdaterThread(String name, JobInstance j){

		super(name);

		try{

			configManager = ConfigManager.getConfigManager();
			dataStager=new JobDataStager();
			//set the job
			this.job  = j;
			// Accounting is on only when both the global setting and the job's own flag are true.
			this.accounting = configManager.ACCOUNTING && j.isAccountingEnabled(); 

			// The session carries an ssh context and is used for every remote copy this thread
			// makes.
			session = SessionFactory.createSession(false);
			Context sshContext = ContextFactory.createContext("ssh");
			session.addContext(sshContext);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void run(){
		JobManager.getJobManager().getJobDispatcher();
		boolean updating = true;
		Logger logger = job.getLogger();
		while(thread_live){

			try {
				// REFRESHLOGS_TIME is in minutes; for example, "5" gives 5*1000*60 = 300000 ms of
				// sleep before each pass.
				Thread.sleep(Integer.parseInt(configManager.REFRESHLOGS_TIME)*1000*60);
				// Checked again after the sleep so that a stop requested during the sleep skips
				// the final update.
				if (thread_live){
					logger.debug(""); 
					logger.debug("Updating " +job.getJobName()+" job files."); 
					dataStager.dataStage(session, job, "out",updating);
					if (job instanceof COMPSsJobInstance){
						update_COMPSsMonitor(job);
					}
				}
			}catch(Exception e){
				// A failed pass is only printed, and the loop moves on to the next interval.
				e.printStackTrace();
			}

		}
		session.close();
	}

	public void stop_thread(){
		
		thread_live = false;
	}


	public void update_COMPSsMonitor(JobInstance job) throws Exception{

		// The source is the monitor log in the VM user's home on the job host. The target is a
		// per-job file in TEMP_DIR, named by job id, which is read back below.
		String sourceURI ="file://"+configManager.CLOUD_VM_USER+"@"+ job.getHostName()+"/home/"+configManager.CLOUD_VM_USER+"/"+configManager.COMPSs_MONITORLOG;
		String targetURI = "file://"+configManager.BES_USER + "@" +
		configManager.BES_HOST+configManager.TEMP_DIR+"/"+"monitor_" + job.getId() + ".xml";
		Logger logger = job.getLogger();

		logger.debug(" ");
		logger.debug("Updating " +job.getJobName()+" COMPSs monitor."); 
		try {
			
		/* moving monitor file from VM to BES */
		File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
		try {
			file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
		} finally {
			file.close();
		}
		/* parsing monitor xml file */
		java.io.File mon_file = new java.io.File(configManager.TEMP_DIR+"/"+"monitor_" + job.getId() + ".xml");
		// If the copy left no file, the job's monitor and the database are left unchanged.
		if(mon_file.exists()){
			JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
			Unmarshaller m = jbc.createUnmarshaller();
			/* the monitor file comes from the VM, so DTDs and external entities are not resolved */
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			JAXBElement element;
			try (java.io.FileInputStream in = new java.io.FileInputStream(mon_file)) {
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				element = (JAXBElement)(m.unmarshal(reader));
				reader.close();
			}
			COMPSsStateType monitor = (COMPSsStateType) element.getValue();
			job.setMonitor(monitor);
			DBController.updateText(job.getId(), "monitor", DBController.monitorToXMLString(monitor));
		}
		}catch (Throwable t) {
			// Any Throwable, including Errors, reaches the caller as a plain Exception that keeps
			// only its text.
			throw new Exception ("Error updating COMPSs monitor: "+t);
		} 
		
	}



}
