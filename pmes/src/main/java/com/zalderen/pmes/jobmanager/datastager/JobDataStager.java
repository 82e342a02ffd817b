/*
 * Picks and drives the protocol-specific stagers for a job's data-staging entries. Each entry's
 * Protocol attribute is checked against the registered names, then matched to a configured
 * adaptor, whose class is loaded by reflection and built with the broker and logger, plus the SAGA
 * session for ftp. dataStage walks all entries in order for one direction. dataStageJMLog and
 * deployAppPackage stop at the first entry whose file name is the job log or the app name.
 */
package com.zalderen.pmes.jobmanager.datastager;

import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.AdaptorType;

import java.lang.reflect.Constructor;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.session.Session;

public class JobDataStager {
	
	private static ConfigManager configManager = ConfigManager.getConfigManager();

	private Logger logger = Logger.getLogger("pmes.JobManager.JobDispatcher");
	
	private ResourceBroker cloudBroker = null;
	
	public JobDataStager(ResourceBroker cloudBroker, Logger logger) {
		this.logger = logger;
		this.cloudBroker = cloudBroker;
	}
	public JobDataStager() {};
	/**
	 * Only these names pass the check in getDataStager; valueOf throws IllegalArgumentException
	 * for any other protocol and NullPointerException when the attribute is missing.
	 */
	private enum Protocols {
		ftp,
		http,
		gcubestorage,
		azure
	}
	
	public void dataStage(Session session, JobInstance job, String direction, boolean updating) throws Exception {
		DataStager dataStager = null;
		if (!updating) {
			logger.info(" ");
			if (direction.equals("in")) {
				logger.info("**************************** STAGE-IN ***************************************");
			} else {
				logger.info("**************************** STAGE-OUT ***************************************");
			}
			logger.info(" ");
		}
		for (int i = 0; i < job.getDataStaging().size(); i++) {
			// On an update run only entries whose Update attribute parses as true are staged
			// again; a missing attribute counts as false.
			Boolean update = false;  
			String protocol = job.getDataStaging().get(i).getOtherAttributes().get(new QName("Protocol"));
			if (job.getDataStaging().get(i).getOtherAttributes().get(new QName("Update")) != null) {
				update = Boolean.parseBoolean(job.getDataStaging().get(i).getOtherAttributes().get(new QName("Update")));
			}
			if (!updating || update) {
				dataStager = getDataStager(protocol, session);
				// A stager is built for every selected entry, but only COMPSs and single jobs are
				// dispatched; other job types get no staging.
				if (job instanceof COMPSsJobInstance) dataStager.dataStageCOMPSsJob(job, i, direction, updating);
				if (job instanceof SingleJobInstance) dataStager.dataStageSingleJob(job, i, direction, updating);
			}
		}
		
		if (!updating) {
			logger.info(" ");
			logger.info("******************************************************************************");
			logger.info(" ");
		}
	}
	
	public void dataStageJMLog(Session session, JobInstance job) 
		throws Exception {
		
		DataStager dataStager = null;
		String fileName = null;
		
		for (int i = 0; i < job.getDataStaging().size(); i++) {
			fileName = job.getDataStaging().get(i).getFileName();
			
			// The log entry is the one named after the JSDL job name plus .log.
			if(fileName.equals(job.getJsdl().getJobDescription().getJobIdentification().getJobName() + ".log")) {
				String protocol = job.getDataStaging().get(i).getOtherAttributes().get(new QName("Protocol"));
				dataStager = getDataStager(protocol, session);
				dataStager.dataStageJMLog(job, i);
				break;
			}
		}
	}
	
	public void deployAppPackage(String IP, Session session, JobInstance job) 
		throws Exception {
		
		DataStager dataStager = null;
		String fileName = null;
		
		for (int i = 0; i < job.getDataStaging().size(); i++) {
			fileName = job.getDataStaging().get(i).getFileName();
			
			if(job.getAppName().equals(fileName)) {
				String protocol = job.getDataStaging().get(i).getOtherAttributes().get(new QName("Protocol"));
				dataStager = getDataStager(protocol, session);
				dataStager.deployAppPackage(IP, job, i);
				break;
			}
		}
	}
	
	
	/**
	 * 
	 * Provide an appropriate data stager to handle DSTaging events
	 * 
	 * 
	 * @param protocol - identifier of the protocol to be used to transfer a file item
	 * @param session {@link Session} - instance of a SAGA session, passed to the ftp data stager
	 * @return dataStager - An implementation of a protocol-specific data stager - see {@link DataStager} 
	 * @throws Exception
	 */
	private DataStager getDataStager(String protocol, Session session) throws Exception {
		DataStager dataStager = null;
		
		Protocols.valueOf(protocol); // Checks for registered protocols	
		
		// Every adaptor with a matching protocol is instantiated, so when several match, the last
		// one is returned.
		for (AdaptorType adaptor : configManager.ADAPTORS_LIST) {
			if (adaptor.getProtocol().equals(protocol))
				try {
					Class<?> conClass = Class.forName(adaptor.getImplementation());
					// Takes the first entry of getDeclaredConstructors, so the adaptor needs a
					// constructor matching the argument list chosen below.
					Constructor<?> ctor = conClass.getDeclaredConstructors()[0];
					Object obj = null;
					
					if (protocol.equals("ftp"))
						obj = ctor.newInstance(session, cloudBroker, logger);
					else {
						obj = ctor.newInstance(cloudBroker, logger);
					}
					dataStager = (DataStager) obj;
				} catch (Exception e) {
					// The extracted name keeps its leading dot, for example .GStorageDataStager.
					String adaptorName = adaptor.getImplementation().substring(adaptor.getImplementation().lastIndexOf("."));
					logger.error("Error loading " + adaptorName + " data stager: " + e);
					e.printStackTrace();
					throw new Exception("Error loading " + adaptorName + " data stager: " + e, e);
				}
		}
		if (dataStager == null) throw new Exception("No data stager configured for protocol " + protocol);
		return dataStager;
	}
}
