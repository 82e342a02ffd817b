/*
 * Builds a JSDL-style job definition for a COMPSs job and can print it as formatted XML. The
 * constructor fills a shared ResourcesType with default VM requirements, and the setters then
 * replace parts of it, add arguments, or record loader, mode, classpath, language and tracing as
 * extra attributes on the application. Stage-in and stage-out entries go straight into the job
 * description, with optional credentials and an explicit FTP port written into their URIs.
 * generateJobDescription links the identification, application, HPC profile and resources objects
 * into the job that getJobDefinition returns and printJSDL marshals.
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
import com.zalderen.pmes.util.config.AdaptorType;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

public class COMPSsJobGenerator {
    
    private List<AdaptorType> adaptorsList = null;

    //Some constants 
    private static Double DEFAULT_DISK_SIZE = 1.0;
    private static String DEFAULT_VMIMAGE = "debianbase";
    private static Integer DEFAULT_MINVMS = 0;
    private static Integer DEFAULT_MAXVMS = 1;
    private static Integer DEFAULT_CORES_PER_VM = 1;
    private static ProcessorArchitectureEnumeration DEFAULT_CPU_ARCH = ProcessorArchitectureEnumeration.X_86_64;
    private static Float DEFAULT_MEMORY_PER_VM = 1f;
    private static String COMPSs_JOB_TAG = "COMPSsJob";
    private static String COMPSs_LOG = "COMPSs.log";
    private static String RESOURCES_LOG = "Resources.log";
    private static String COMPSs_GRAPH = "Graph.dot";
    private static String COMPSs_GRAPHPDF = "Graph.pdf";
    
    public static String DEPLOYPATH = "DEPLOYPATH";
    public static String WORKINGDIR = "WORKINGDIR";
    public static String SHAREDPOINT = "SHAREDPOINT";

    /**
     * These parts are created once per generator and are shared by every setter. They only become
     * part of job when generateJobDescription links them, but staging entries are added to
     * jobDescription directly at any time.
     */
    private JobDefinitionType job;
    private JobDescriptionType jobDescription;
    private JobIdentificationType jobIdentification;
    private ApplicationType applicationType;
    private HPCProfileApplicationType HPCapp;
    private ResourcesType resources;
    
    public enum Loader {PARTIAL, TOTAL}
    public enum Mode {IT, SEQUENTIAL}
    public enum Language {JAVA, C, PYTHON}
    
    /**
     * These copy the values the matching setters write into the application's attributes, so the
     * getters can return them. Each stays null until its setter is called.
     */
    private Loader loader = null;
    private Mode   mode = null;
    private String classpath = null;
    private Language lang = null;
    private Boolean tracing = null;
    

    /**
     * Installs default resource requirements so that a description generated without any resource
     * setter is still filled in: disk space, an OS image description, a CPU architecture, per-VM
     * cores and memory, and a total CPU count range from DEFAULT_MINVMS to DEFAULT_MAXVMS (0 to
     * 1).
     */
    public COMPSsJobGenerator() {
        job = new JobDefinitionType();
        jobDescription = new JobDescriptionType();
        jobIdentification = new JobIdentificationType();
        applicationType = new ApplicationType();
        HPCapp          = new HPCProfileApplicationType();
        resources = new ResourcesType();

        //Defaults
        RangeValueType diskSize = new RangeValueType();
        OperatingSystemType vmImage = new OperatingSystemType();
        ExactType exact = new ExactType();
        exact.setValue(DEFAULT_DISK_SIZE);
        diskSize.getExact().add(exact);
        vmImage.setDescription(DEFAULT_VMIMAGE);

        RangeValueType cpuCount = new RangeValueType();
        RangeType r = new RangeType();
        BoundaryType lowBound = new BoundaryType();
        BoundaryType upBound = new BoundaryType();
        lowBound.setValue(DEFAULT_MINVMS);
        upBound.setValue(DEFAULT_MAXVMS);
        r.setLowerBound(lowBound);
        r.setUpperBound(upBound);
        // This is the only range in the total CPU count, and setMinVMs and setMaxVMs edit it in
        // place at index 0.
        cpuCount.getRange().add(r);
        
        RangeValueType VMCores = new RangeValueType();
        RangeValueType VMMemory = new RangeValueType(); 
        exact.setValue(DEFAULT_CORES_PER_VM);
        VMCores.getExact().add(exact);
        exact.setValue(DEFAULT_MEMORY_PER_VM);
        VMMemory.getExact().add(exact);
        
        CPUArchitectureType cpuArch = new CPUArchitectureType();
        cpuArch.setCPUArchitectureName(DEFAULT_CPU_ARCH);

        resources.setIndividualDiskSpace(diskSize);
        resources.setOperatingSystem(vmImage);
        resources.setTotalCPUCount(cpuCount);
        resources.setCPUArchitecture(cpuArch);
        resources.setIndividualCPUCount(VMCores);
        resources.setIndividualPhysicalMemory(VMMemory);

    }

    /**
     * Once the client has set all the information
     * we create the jobDescription including JobIdentification and Application
     * that may have been set before this.
     */
    public void generateJobDescription() {
        // The same objects are linked, not copied, so setters called after this still show up in
        // the job.
        jobDescription.setJobIdentification(jobIdentification);
        jobDescription.setApplication(applicationType);

        // Each call appends another HPC profile element to the application's any list, so calling
        // this twice gives two entries.
        jobDescription.getApplication().getAny().add(new ObjectFactory().createHPCProfileApplication(HPCapp));
        jobDescription.setResources(resources);
        job.setJobDescription(jobDescription);
    }

    /**
     * Job definition built by this generator
     *
     * @return the job definition
     */
    public JobDefinitionType getJobDefinition() {
        return job;
    }

    public void createJobIdentification(String jobName, String jobDesc) {
        jobIdentification.setDescription(jobDesc);
        // The COMPSs tag is appended, not set, so each call adds one more copy to the project
        // list.
        jobIdentification.getJobProject().add(COMPSs_JOB_TAG);
        jobIdentification.setJobName(jobName);
    }

    /**
    * Sets the application name from the last path element of the location
    * and stages the application in.
    * 
    * @param appLocation
    * @param cred
    */
    public void createApplication (URL appLocation, StorageCredential cred) {
        if (appLocation.getProtocol().startsWith("ftp") && appLocation.getPort() == -1){
            try {
                appLocation = new URL (appLocation.getProtocol(), appLocation.getHost(), 21, appLocation.getFile());
            }catch (MalformedURLException e){
                e.printStackTrace();
            }
        }
        
        StringTokenizer st = new StringTokenizer(appLocation.toString(),"/");
        String appName = null;
        while (st.hasMoreElements()){
            appName = st.nextToken();
        }
        applicationType.setApplicationName(appName);
        // Stage-in uses no target path, so the entry gets no Direction attribute and no target.
        createStageIn(appName, appLocation, cred);
    }
    
    /**
     * Names an application that is not staged in (it has no storage location).
     *
     * @param appName
     */
    public void createApplication (String appName) {
        applicationType.setApplicationName(appName);
    }

    /**
     *
     * @param executable
     */
    public void setExecutable (String executable) {
        HPCapp.setExecutable(executable);
    }
    
    /**
     *
     * @param VMImage
     */
    public void setVMInfo (String VMImage) {
        // Only the OS description is replaced; the disk size already set is kept.
        OperatingSystemType osType = new OperatingSystemType();
        osType.setDescription(VMImage);
        resources.setOperatingSystem(osType);
    }

    /**
     *
     * @param diskSize
     */
    public void setVMInfo (Double diskSize) {
        RangeValueType range = new RangeValueType();
        ExactType exact = new ExactType();
        exact.setValue(diskSize);
        range.getExact().add(exact);
        resources.setIndividualDiskSpace(range);
    }
    
    /**
     *
     * @param VMImage
     * @param diskSize
     */
    public void setVMInfo (String VMImage, Double diskSize) {
        RangeValueType range = new RangeValueType();
        OperatingSystemType osType = new OperatingSystemType();
        ExactType exact = new ExactType();
        exact.setValue(diskSize);
        range.getExact().add(exact);
        osType.setDescription(VMImage);
        resources.setIndividualDiskSpace(range);
        resources.setOperatingSystem(osType);
    }
    
    /**
     *
     * @param numOfVMs
     */
    public void setMinVMs (Integer numOfVMs) {
        BoundaryType b = new BoundaryType();
        b.setValue(numOfVMs);

        // This relies on the single range the constructor created. Only the lower bound is
        // replaced, so the upper bound stays as it was.
        resources.getTotalCPUCount().getRange().get(0).setLowerBound(b);
    }
    
    /**
     *
     * @param numOfVMs
     */
    public void setMaxVMs (Integer numOfVMs) {
        BoundaryType b = new BoundaryType();
        b.setValue(numOfVMs);

        resources.getTotalCPUCount().getRange().get(0).setUpperBound(b);
    }

    /**
     *
     * @param numCores
     */
    public void setVMCores (Integer numCores) {
        RangeValueType VMCores = new RangeValueType();
        ExactType exact = new ExactType();
        exact.setValue(numCores);
        VMCores.getExact().add(exact);
        resources.setIndividualCPUCount(VMCores);
    }

    /**
     *
     * @param arch
     */
    public void setCPUArchitecture (ProcessorArchitectureEnumeration arch) {
        CPUArchitectureType CPUArch = new CPUArchitectureType(); 
        CPUArch.setCPUArchitectureName(arch);
        resources.setCPUArchitecture(CPUArch);
    }

    /**
     *
     * @param memory
     */
    public void setVMMemory (Double memory) {
        RangeValueType VMMemory = new RangeValueType();
        ExactType exact = new ExactType();
        exact.setValue(memory);
        VMMemory.getExact().add(exact);
        resources.setIndividualPhysicalMemory(VMMemory); 
    }
    
    /**
     * 
     * @param time 
     */
    public void setWallClockTime (Integer time) {
        RangeValueType t = new RangeValueType();
        ExactType exact = new ExactType();
        exact.setValue(time);
        t.getExact().add(exact);
        resources.setIndividualCPUTime(t);
    }
    
    /**
     *
     * @param arg
     */
    public void createArgument(String arg) {
        // Arguments are appended in call order, which is the order they appear in the HPC profile.
        HPCapp.getArgument().add(arg);
    }

    /**
     *
     * @param fileName
     * @param sourceURI
     * @param cred
     */
    public void createStageIn(String fileName, URL sourceURI, StorageCredential cred) {
        // Delegates with a null target path, so the entry carries only a source.
        createStageIn(fileName, sourceURI, null, cred);
    }

    /**
     *
     * @param fileName
     * @param sourceURI
     * @param targetPath
     * @param cred
     */
    public void createStageIn(String fileName, URL sourceURI, String targetPath, StorageCredential cred) {
        DataStagingType dataStage = new DataStagingType();
        SourceTargetType source = new SourceTargetType();
        String reference = sourceURI.toString();
        
        dataStage.setFileName(fileName);
        String protocol = sourceURI.getProtocol();
        // The URL's scheme is recorded as the Protocol attribute, before any credentials are
        // spliced into the reference string.
        dataStage.getOtherAttributes().put(new QName("Protocol"), protocol);
        if (cred != null) {
            reference = reference.replace(protocol+"://", protocol+"://"+cred.getUserName()+":"+cred.getPassword()+"@");
        }
        if (protocol.equals("ftp") && sourceURI.getPort() == -1){
            reference = reference.replaceFirst("(://([^/]*@)?"+Pattern.quote(sourceURI.getHost())+")", "$1:21");
        }
        // Only an explicit target path marks the entry as Direction "in" and gives it a target
        // URI.
        if (targetPath != null){
            dataStage.getOtherAttributes().put(new QName("Direction"), "in");
            SourceTargetType target = new SourceTargetType();
            target.setURI(targetPath);
            dataStage.setTarget(target);
        }

        source.setURI(reference);
        dataStage.setSource(source);
        jobDescription.getDataStaging().add(dataStage);
    }
    
    /**
     *
     * @param fileName
     * @param targetURI
     * @param cred
     * @param update
     */
    public void createStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update) {
        // The public stage-out overloads only choose zipped true or false. They all pass syslog
        // false, so only createLogs produces Syslog entries.
        createStageOut(fileName, null, targetURI, cred, false, update, false);
    }
    
    /**
     *
     * @param fileName
     * @param sourcePath
     * @param targetURI
     * @param cred
     * @param update
     */
    public void createStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean update) {
        createStageOut(fileName, sourcePath, targetURI, cred, false, update, false);
    }
    
    /**
     *
     * @param fileName
     * @param targetURI
     * @param cred
     * @param update
     */
    public void createZippedStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update) {
        createStageOut(fileName, null, targetURI, cred, true, update, false);
    }
    
    /**
     *
     * @param fileName
     * @param sourcePath
     * @param targetURI
     * @param cred
     * @param update
     */
    public void createZippedStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean update) {
        createStageOut(fileName, sourcePath, targetURI, cred, true, update, false);
    }
    
    /**
     *
     * @param fileName
     * @param sourcePath
     * @param targetURI
     * @param cred
     * @param zipped
     * @param update
     * @param syslog
     */
    private void createStageOut(String fileName, String sourcePath, URL targetURI, StorageCredential cred, Boolean zipped, Boolean update, Boolean syslog) {
        DataStagingType dataStage = new DataStagingType();
        SourceTargetType target = new SourceTargetType();
        String reference = targetURI.toString();
        
        dataStage.setFileName(fileName);
        // Syslog is written only when true, whereas Zipped and Update are always written as "true"
        // or "false". All three flags are unboxed here, so a null value throws a
        // NullPointerException.
        if (syslog){
            dataStage.getOtherAttributes().put(new QName("Syslog"), "true");
        }
        if (zipped){
            dataStage.getOtherAttributes().put(new QName("Zipped"), "true");
        }else{
            dataStage.getOtherAttributes().put(new QName("Zipped"), "false");
        }
        if (update){
            dataStage.getOtherAttributes().put(new QName("Update"), "true");
        }else{
            dataStage.getOtherAttributes().put(new QName("Update"), "false");
        }
        String protocol = targetURI.getProtocol();
        dataStage.getOtherAttributes().put(new QName("Protocol"), protocol);
        if (cred != null) {
            reference = reference.replace(protocol+"://", protocol+"://"+cred.getUserName()+":"+cred.getPassword()+"@");
        }
        if (protocol.equals("ftp") && targetURI.getPort() == -1){
            reference = reference.replaceFirst("(://([^/]*@)?"+Pattern.quote(targetURI.getHost())+")", "$1:21");
        }
        if (sourcePath != null){
            dataStage.getOtherAttributes().put(new QName("Direction"), "out");
            SourceTargetType source = new SourceTargetType();
            source.setURI("file://user@hostname"+sourcePath);
            dataStage.setSource(source);
        }
        
        target.setURI(reference);
        dataStage.setTarget(target);

        jobDescription.getDataStaging().add(dataStage);
    }
    
    /**
     *
     * @param fileName
     * @param targetURI
     * @param cred
     * @param update
     * @param syslog
     */
    private void createStageOut(String fileName, URL targetURI, StorageCredential cred, Boolean update, Boolean syslog) {
        createStageOut(fileName, null, targetURI, cred, false, update, syslog);
    }
    
    
    /**
     *
     * @param targetURI
     * @param cred
     */
    public void createLogs(URL targetURI, StorageCredential cred) {
        String jobName = jobIdentification.getJobName();
        String executable = HPCapp.getExecutable();
        Boolean update = true;
        Boolean syslog = true;
        
        try {
            // These three calls resolve to the private overload that takes a syslog flag, so only
            // .out, .err and .log get Syslog="true".
            createStageOut(jobName + ".out", new URL(targetURI.toString() + jobName + ".out"), cred, update, syslog);
            createStageOut(jobName + ".err", new URL(targetURI.toString() + jobName + ".err"), cred, update, syslog);
            //data stage out of runtime log
            createStageOut(jobName + ".log", new URL(targetURI.toString() + "Manager.log"), cred, update, syslog);
            // These calls use the public four-argument overload, which stages the file out
            // unzipped and without the Syslog flag.
            createStageOut("it.log", new URL(targetURI.toString() + COMPSs_LOG), cred, update);
            createStageOut("resources.log", new URL (targetURI.toString() + RESOURCES_LOG), cred, update);
            createStageOut(executable + ".dot", new URL (targetURI.toString() + COMPSs_GRAPH), cred, update);
            createStageOut(executable + ".dot.pdf", new URL (targetURI.toString() + COMPSs_GRAPHPDF), cred, update);
            //data stage out of trace
            if (applicationType.getOtherAttributes().get(new QName("Tracing")) != null){
                createStageOut(executable + ".prv", new URL (targetURI.toString() + jobName + ".prv"), cred, update);
            }
            
            //data stage out of the jobs archive
            createStageOut("jobs.tar.gz", new URL(targetURI.toString()+"jobs.tar.gz"), cred, update);
        } catch (MalformedURLException e) {
            // The first malformed URL stops the remaining stage-outs; the entries already added
            // stay in the description.
            System.out.println("Error generating job description logs. " + e);
            
        }
    }

    /**
     * 
     * @param loader 
     */
    public void setLoader (Loader loader){
        this.loader = loader;
        // Any value other than PARTIAL, including null, is written as "total".
        if (loader == Loader.PARTIAL){
            applicationType.getOtherAttributes().put(new QName("loader"), "partial");
        }else{
            applicationType.getOtherAttributes().put(new QName("loader"), "total");
        }
    }
    
    public Loader getLoader (){
        return loader;
    }
    
    /**
     * 
     * @param mode 
     */
    public void setMode (Mode mode){
        this.mode = mode;
        // Any value other than IT, including null, is written as "sequential".
        if (mode == Mode.IT){
            applicationType.getOtherAttributes().put(new QName("mode"), "IT");
        }else{
            applicationType.getOtherAttributes().put(new QName("mode"), "sequential");
        }
    }

    public Mode getMode (){
        return mode;
    }
    
    /**
     * 
     * @param classpath 
     */
    public void setClasspath (String classpath){
        this.classpath = classpath;
        applicationType.getOtherAttributes().put(new QName("classpath"), classpath);
    }
    
    public String getClasspath (){
        return classpath;
    }
    
    /**
     * 
     * @param lang 
     */
    public void setLanguage (Language lang){
        this.lang = lang;
        // A null language writes no attribute and leaves any earlier lang value in place, although
        // the field is set to null.
        if (lang == Language.JAVA){
            applicationType.getOtherAttributes().put(new QName("lang"), "java");
        }
        if (lang == Language.C){
            applicationType.getOtherAttributes().put(new QName("lang"), "c");
        }
        if (lang == Language.PYTHON){
            applicationType.getOtherAttributes().put(new QName("lang"), "python");
        }
    }
    
    public Language getLanguage (){
        return lang;
    }
    
    /**
     * 
     * @param jarContainer 
     */
    public void setTracing (String jarContainer){
        // The string is stored as the Tracing attribute and tracing becomes true whenever it is
        // non-null. createLogs looks up this attribute to decide whether to stage out the .prv
        // trace.
        tracing = jarContainer != null;
        applicationType.getOtherAttributes().put(new QName("Tracing"), jarContainer);
    }
    
    public void setTracing (){
        // With no argument, the attribute value is just "true".
        setTracing("true");
    }

    public Boolean getTracing (){
        return tracing;
    }
        
    public void printJSDL() throws JAXBException {
        //print the jsdl
        JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class, HPCProfileApplicationType.class);
        Marshaller m = jbc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        ObjectFactory objFact = new ObjectFactory();
        StringWriter writer = new StringWriter();
        // The job is wrapped through the ObjectFactory so that it is marshalled under the job
        // definition element name.
        m.marshal(objFact.createJobDefinition(job), writer);
        System.out.println ("JSDL -> " + writer.toString());
        
    }
}
