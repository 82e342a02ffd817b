/*
 * Builds a job definition for a single job out of JAXB binding types and can print it as formatted
 * XML. The constructor fills the resources with default VM values; the setters replace single
 * resource entries or add arguments, and the stage-in, stage-out and log methods append
 * data-staging entries straight into the job description. generateJobDescription links
 * identification, application (wrapping the HPC profile element) and resources into the
 * description and sets it on the job, so getJobDefinition and printJSDL only show a full job after
 * it has run. Staging URIs get credentials spliced in after the scheme, and ftp URIs without a
 * port get an explicit port 21.
 */
package com.zalderen.pmes.client.jobdescription;

import com.zalderen.pmes.client.credentials.StorageCredential;
import com.zalderen.pmes.types.bes.ApplicationType;
import com.zalderen.pmes.types.bes.BoundaryType;
import com.zalderen.pmes.types.bes.CPUArchitectureType;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.ExactType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.JobDescriptionType;
import com.zalderen.pmes.types.bes.JobIdentificationType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.OperatingSystemType;
import com.zalderen.pmes.types.bes.ProcessorArchitectureEnumeration;
import com.zalderen.pmes.types.bes.RangeType;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.types.bes.ResourcesType;
import com.zalderen.pmes.types.bes.SourceTargetType;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

public class SingleJobGenerator {

	private static Double DEFAULT_DISK_SIZE = 1.0;
	private static String DEFAULT_VMIMAGE = "debianbase";
	private static Integer DEFAULT_CORES_PER_VM = 1;
	private static ProcessorArchitectureEnumeration DEFAULT_CPU_ARCH = ProcessorArchitectureEnumeration.X_86_64;
	private static Float DEFAULT_MEMORY_PER_VM = 1f;

	/**
	 * Added to the job project list by createJobIdentification, once per call.
	 */
	private static String SINGLE_JOB_TAG = "SingleJob";
	
	public static String DEPLOYPATH = "DEPLOYPATH";
    public static String WORKINGDIR = "WORKINGDIR";
    public static String SHAREDPOINT = "SHAREDPOINT";

	/**
	 * These parts are created once and kept; setters change them in place or swap their children,
	 * so later changes still appear in the job after generateJobDescription has linked them.
	 */
	private JobDefinitionType job;
	private JobDescriptionType jobDescription;
	private JobIdentificationType jobIdentification;
	private ApplicationType applicationType;
	private HPCProfileApplicationType HPCapp;
	private ResourcesType resources;

	/**
	 * Mirrored as the "classpath" attribute on the application by setClasspath; the field only
	 * serves getClasspath.
	 */
	private String classpath = null;
	
	// Job XML template
	public SingleJobGenerator() {
		job = new JobDefinitionType();
		jobDescription = new JobDescriptionType();
		jobIdentification = new JobIdentificationType();
		applicationType = new ApplicationType();
		HPCapp = new HPCProfileApplicationType();
		resources = new ResourcesType();

		// Default VM values are created
		RangeValueType diskSize = new RangeValueType();
		OperatingSystemType vmImage = new OperatingSystemType();
		ExactType exact = new ExactType();
		exact.setValue(DEFAULT_DISK_SIZE);
		diskSize.getExact().add(exact);
		vmImage.setDescription(DEFAULT_VMIMAGE);


		RangeValueType VMCores = new RangeValueType();
		RangeValueType VMMemory = new RangeValueType();
		exact.setValue(DEFAULT_CORES_PER_VM);
		VMCores.getExact().add(exact);
		exact.setValue(DEFAULT_MEMORY_PER_VM);
		VMMemory.getExact().add(exact);

		CPUArchitectureType cpuArch = new CPUArchitectureType();
		cpuArch.setCPUArchitectureName(DEFAULT_CPU_ARCH);
		
		// The total CPU count defaults to a range whose lower and upper bounds are both 0.
		RangeValueType cpuCount = new RangeValueType();
		RangeType r = new RangeType();
		BoundaryType lowBound = new BoundaryType();
		BoundaryType upBound = new BoundaryType();
		lowBound.setValue(0D);
		upBound.setValue(0D);
		r.setLowerBound(lowBound);
		r.setUpperBound(upBound);
		cpuCount.getRange().add(r);
		
		resources.setIndividualDiskSpace(diskSize);
		resources.setOperatingSystem(vmImage);
		resources.setTotalCPUCount(cpuCount);
		resources.setCPUArchitecture(cpuArch);
		resources.setIndividualCPUCount(VMCores);
		resources.setIndividualPhysicalMemory(VMMemory);
		
	}

	// Generate XML template
	public void generateJobDescription() {
		// Each call appends another HPC profile element to the application's any list, so calling
		// it twice leaves two copies in the output.
		jobDescription.setJobIdentification(jobIdentification);
		jobDescription.setApplication(applicationType);
		jobDescription.getApplication().getAny().add(new ObjectFactory().createHPCProfileApplication(HPCapp));
		jobDescription.setResources(resources);
		this.job.setJobDescription(jobDescription);
	}
	
	public JobDefinitionType getJobDefinition() {
		return job;
	}
	
	// Job Identification information
	public void createJobIdentification(String jobName, String jobDesc) {
		this.jobIdentification.setDescription(jobDesc);
		this.jobIdentification.getJobProject().add(SINGLE_JOB_TAG);
		this.jobIdentification.setJobName(jobName);
	}

	// Application information
	public void createApplication(URL appLocation, StorageCredential cred) {
		if (appLocation.getProtocol().startsWith("ftp") && appLocation.getPort() == -1) {
			try {
				appLocation = new URL(appLocation.getProtocol(), appLocation.getHost(), 21, appLocation.getFile());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		StringTokenizer st = new StringTokenizer(appLocation.toString(), "/");
		String appName = null;
		while (st.hasMoreElements()) {
			appName = st.nextToken();
		}
		this.applicationType.setApplicationName(appName);
		// Staged in without a target path, so the entry gets no Direction attribute. Because the
		// port is already set, createStageIn does not add it again.
		createStageIn(appName, appLocation, cred);
	}
	
	
	// Application with no storage location: named only, nothing is staged in
	public void createApplication(String appName) {
		this.applicationType.setApplicationName(appName);
	}

	// HPC Profile Application information
	public void setExecutable(String executable) {
		this.HPCapp.setExecutable(executable);
	}

	// Resource information
	public void setVMInfo(String VMImage) {
		
		// Only the OS entry is replaced; the disk size and other resources are untouched.
		OperatingSystemType osType = new OperatingSystemType();
		osType.setDescription(VMImage);

		this.resources.setOperatingSystem(osType);
	}
	
	public void setVMInfo(Double diskSize) {

		// Replaces the disk-space entry with a single exact value.
		RangeValueType range = new RangeValueType();
		ExactType exact = new ExactType();

		exact.setValue(diskSize);
		range.getExact().add(exact);
		
		this.resources.setIndividualDiskSpace(range);
	}
	
	public void setVMInfo(String VMImage, Double diskSize) {
		RangeValueType range = new RangeValueType();
		OperatingSystemType osType = new OperatingSystemType();

		ExactType exact = new ExactType();
		exact.setValue(diskSize);
		range.getExact().add(exact);
		
		osType.setDescription(VMImage);
		this.resources.setIndividualDiskSpace(range);
		this.resources.setOperatingSystem(osType);
	}
	
	/**
	 * Replaces the per-VM CPU count with a single exact value.
	 */
	public void setVMCores(Integer numCores) {
		RangeValueType VMCores = new RangeValueType();
		ExactType exact = new ExactType();
		exact.setValue(numCores);
		VMCores.getExact().add(exact);
		this.resources.setIndividualCPUCount(VMCores);
	}

	public void setCPUArchitecture(ProcessorArchitectureEnumeration arch) {
		CPUArchitectureType CPUArch = new CPUArchitectureType();
		CPUArch.setCPUArchitectureName(arch);
		this.resources.setCPUArchitecture(CPUArch);
	}
	
	public void setVMMemory(Double memory) {
		RangeValueType VMMemory = new RangeValueType();
		ExactType exact = new ExactType();
		exact.setValue(memory);
		VMMemory.getExact().add(exact);
		this.resources.setIndividualPhysicalMemory(VMMemory);
	}
	
	/**
	 * The time is stored as the individual CPU time resource.
	 */
	public void setWallClockTime(Integer time) {
		RangeValueType t = new RangeValueType();
		ExactType exact = new ExactType();
		exact.setValue(time);
		t.getExact().add(exact);
		this.resources.setIndividualCPUTime(t);
	}
	
	// Command-Line arguments
	public void createArgument(String arg) {
		this.HPCapp.getArgument().add(arg);
	}

	public void createStageIn(String fileName, URL sourceURI, StorageCredential cred) {
		// A null target path means no target element and no Direction attribute.
		createStageIn(fileName,sourceURI,null,cred);
	}
	
	// Input Data Staging information
	public void createStageIn(String fileName, URL sourceURI, String targetPath, StorageCredential cred) {
		DataStagingType dataStage = new DataStagingType();
		SourceTargetType source = new SourceTargetType();
		String reference = sourceURI.toString();
		dataStage.setFileName(fileName);

		// If protocol is ftp, port is added
		String protocol = sourceURI.getProtocol();
		// The raw scheme is always recorded as the Protocol attribute, before credentials change
		// the reference string.
		dataStage.getOtherAttributes().put(new QName("Protocol"), protocol);
		
		// Depending on the protocol, credentials are added and URI is composed
		if (cred != null) {
			reference = reference.replace(protocol + "://", protocol + "://" + cred.getUserName() + ":" + cred.getPassword() + "@");
		}
		if (protocol.equals("ftp") && sourceURI.getPort() == -1 ) {
			reference = reference.replaceFirst("(://([^/]*@)?" + Pattern.quote(sourceURI.getHost()) + ")", "$1:21");
		}

		// If target filename is different, it's set to target
		if (targetPath != null) {
			// Direction is set only when a target path is given.
			dataStage.getOtherAttributes().put(new QName("Direction"), "in");
			SourceTargetType target = new SourceTargetType();
			target.setURI(targetPath);
			dataStage.setTarget(target);
		}
		
		source.setURI(reference);
		dataStage.setSource(source);
		this.jobDescription.getDataStaging().add(dataStage);
	}
	
	// Output Data Staging information
	public void createStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update) {
		// Plain, non-zipped stage-out with no source path; syslog is off.
		createStageOut(fileName,null,targetURI,cred,false,update,false);
	}
	
	public void createStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean update) {
		createStageOut(fileName,sourcePath,targetURI,cred,false,update,false);
	}

	public void createZippedStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update) {
		createStageOut(fileName,null,targetURI,cred,true,update,false);
	}

	public void createZippedStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean update) {
		createStageOut(fileName,sourcePath,targetURI,cred,true,update,false);
	}

	/**
	 * The Boolean flags are unboxed, so passing null for zipped, update or syslog throws a
	 * NullPointerException. Zipped and Update are always written as "true" or "false", while
	 * Syslog appears only when true.
	 */
	private void createStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean zipped, Boolean update, Boolean syslog) {
		DataStagingType dataStage = new DataStagingType();
		SourceTargetType target = new SourceTargetType();
		String reference = targetURI.toString();
		dataStage.setFileName(fileName);

		if (syslog) {
			dataStage.getOtherAttributes().put(new QName("Syslog"), "true");
		}
		if (zipped) {
			dataStage.getOtherAttributes().put(new QName("Zipped"), "true");
		} else {
			dataStage.getOtherAttributes().put(new QName("Zipped"), "false");
		}
		if (update) {
			dataStage.getOtherAttributes().put(new QName("Update"), "true");
		} else {
			dataStage.getOtherAttributes().put(new QName("Update"), "false");
		}
		
		// If protocol is ftp, port is added
		String protocol = targetURI.getProtocol();
		dataStage.getOtherAttributes().put(new QName("Protocol"), protocol);
		
		// Depending on the protocol, credentials are added and the URI is composed
		if (cred != null) {
			// Same credential and ftp port handling as in createStageIn, applied to the target
			// URI.
			reference = reference.replace(protocol + "://", protocol + "://" + cred.getUserName() + ":" + cred.getPassword() + "@");
		}
		if (protocol.equals("ftp") && targetURI.getPort() == -1 ) {
			reference = reference.replaceFirst("(://([^/]*@)?" + Pattern.quote(targetURI.getHost()) + ")", "$1:21");
		}
		
		// If source filename is different, it's set to source
		if (sourcePath != null) {
			dataStage.getOtherAttributes().put(new QName("Direction"), "out");
			SourceTargetType source = new SourceTargetType();
			source.setURI("file://user@hostname"+sourcePath);
			dataStage.setSource(source);
		}

		target.setURI(reference);   
		dataStage.setTarget(target);
		this.jobDescription.getDataStaging().add(dataStage);
	}
	
	/**
	 * Used only by createLogs to set the syslog flag.
	 */
	private void createStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update, Boolean syslog) {
		createStageOut(fileName,null,targetURI,cred,false,update,syslog);
	}

	// Logs
	public void createLogs(URL targetURI, StorageCredential cred) {
		// Read from the identification, so createJobIdentification must run first; otherwise the
		// name is null and the files become "null.out" and so on.
		String jobName = this.jobIdentification.getJobName();
        Boolean update = true;
        Boolean syslog = true;

        try {
            createStageOut(jobName + ".out", new URL(targetURI.toString() + jobName + ".out"), cred, update, syslog);
            createStageOut(jobName + ".err", new URL(targetURI.toString() + jobName + ".err"), cred, update, syslog);
            // The .log file is staged to Manager.log under the target rather than to a job-named
            // file.
            createStageOut(jobName + ".log", new URL(targetURI.toString() + "Manager.log"), cred,  update, syslog);
        } catch (MalformedURLException e) {
            // If an earlier URL fails, the entries after it are not added; the ones already added
            // stay.
            System.out.println("Error generating job description logs. " + e);
        }
	}
	

	public void setClasspath(String classpath) {
		this.classpath = classpath;
		// The attribute is overwritten on each call, so only the latest classpath is kept.
		this.applicationType.getOtherAttributes().put(new QName("classpath"), classpath);
	}

	public String getClasspath() {
		return classpath;
	}

	public void printJSDL() throws JAXBException {
		Marshaller m;
        // HPCProfileApplicationType is listed so the context can marshal the element held in the
        // application's any list.
        JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class, HPCProfileApplicationType.class);
        m = jbc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        ObjectFactory objFact = new ObjectFactory();
        StringWriter writer = new StringWriter();
        // The job is wrapped in its root element through the ObjectFactory so the marshaller can
        // write it as a document.
        m.marshal(objFact.createJobDefinition(job), writer);
        System.out.println("JSDL -> " + writer.toString());
	}
}
