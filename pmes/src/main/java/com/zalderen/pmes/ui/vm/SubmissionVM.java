/*
 * Backs a ZK form for composing, checking and submitting a job, either a new one or a resubmission
 * of an earlier job. init fills the submission, the language and storage choices and the
 * application list. View commands then edit stage-ins and stage-outs and collect user credentials
 * per storage location; these are kept in a map stored on the ZK session. submit validates the
 * form, turns the submission into a JobDefinitionType with COMPSsJobGenerator or
 * SingleJobGenerator depending on the COMPSs flag, and hands it to the JobManager. It then records
 * the submission in a static map so a later resubmit can start from it; otherwise the form is
 * rebuilt from the stored job instance.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.client.credentials.UserPasswordCredential;
import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.types.ui.DataStage;
import com.zalderen.pmes.types.ui.JobSubmission;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * One instance serves one dialog: instance fields hold that dialog's state, while jobs and the
 * session credential map outlive it and are shared with other instances.
 */
public class SubmissionVM {

    /**
     * The form model bound to the view; set in init, changed by the commands, and put by reference
     * into jobs after a successful submit.
     */
    private JobSubmission submission;
    /**
     * Filled by populateApplications, whose non-admin query depends on submission's COMPSs flag
     * and on username, so init sets both before calling it.
     */
    private List<Application> applications;
    private List<String> languages;
    /**
     * Storage endpoints offered in the stage rows; admins get every endpoint, other users only the
     * list returned for their username.
     */
    private List<String> storageList;
    private String username;
    /**
     * Session attribute key under which getSessionCredentials keeps the storage-to-credential map.
     */
    private static final String CREDENTIALS_ATTRIBUTE = "pmes.storageCredentials";
    /**
     * Submissions by job id, static and concurrent so view models of every session see them;
     * submit adds entries and init reads them when a job is resubmitted.
     */
    private static Map<String, JobSubmission> jobs = new ConcurrentHashMap<String, JobSubmission>();
    private static final Logger log = Logger.getLogger("pmes");

    /**
     * Runs once when the dialog is created. With a jobid the dialog resubmits: a remembered
     * submission is preferred, otherwise one is rebuilt from the job store, and the user is then
     * prompted for missing credentials. Without a jobid a fresh submission takes the compss flag
     * passed in.
     */
    @Init
    public void init(@ExecutionArgParam("jobid") String jobId, @ExecutionArgParam("compss") boolean compss,
            @ContextParam(ContextType.VIEW) Component view) throws URISyntaxException {
        // genCOMPSsJobDefinition compares the chosen language with the literals JAVA, C and
        // PYTHON, so these entries must produce those strings.
        this.languages = new ArrayList<>();
        languages.add(COMPSsJobGenerator.Language.JAVA.toString());
        languages.add(COMPSsJobGenerator.Language.C.toString());
        languages.add(COMPSsJobGenerator.Language.PYTHON.toString());
        if (jobId != null) { // not null when the modal is called to resubmit
                             // an existing job
            if (jobs.get(jobId) != null) {
                // A new JobSubmission is built from the remembered one rather than editing the
                // object stored in jobs directly.
                this.submission = new JobSubmission(jobs.get(jobId));

            } else {
                this.submission = getJobSubmissionFromJobInstance(jobId);
            }

            // Must follow the assignment of submission, because it reads the application,
            // stage-ins, stage-outs and logs; each storage without a session credential opens its
            // own modal.
            checkSubmissionCredentials(view);
        } else {
            this.submission = new JobSubmission();
            submission.setCompss(compss);
        }

        // username must be set before populateApplications, which passes it to the database query
        // for non-admin users.
        this.username = AuthenticationService.getUserCredential().getUsername();
        if (AuthenticationService.getUserCredential().isAdmin()) {
            this.storageList = new ListModelList<>(DBController.getStorageEndpointList());
        } else {
            this.storageList = new ListModelList<>(DBController.getStorageEndpointList(username));
        }
        populateApplications();
    }

    public JobSubmission getSubmission() {
        return submission;
    }

    /**
     * Each call wraps the list in a new ListModelList, so the view always receives a fresh model.
     */
    public List<String> getStorageList() {
        return new ListModelList<String>(this.storageList);
    }

    /**
     * Returns the set of applications the user can submit.
     */
    public List<Application> getApplications() {
        return new ListModelList<Application>(this.applications);
    }

    public List<String> getLanguages() {
        return new ListModelList<String>(this.languages);
    }

    /**
     * Runs after the view changes the selected application. If the application has a location and
     * the session holds no credential for it, the credential modal opens; an application with a
     * null location needs none.
     */
    @Command
    @NotifyChange("submission")
    public void selectedAppChange(@ContextParam(ContextType.VIEW) Component view) {
        String loc = this.submission.getApplication().getLocation();
        if (loc != null && !getSessionCredentials().containsKey(loc)) {
            createUserCredModal(loc, view);
        }
    }

    /**
     * The row is added before the credential check and stays in the submission whatever the modal
     * outcome.
     */
    @Command
    @NotifyChange("submission")
    public void addStageOut(@BindingParam("sout") DataStage sout, @ContextParam(ContextType.VIEW) Component view) {
        submission.addStageOut(sout);
        checkCredentials(sout.getStorage(), view);
    }

    @Command
    @NotifyChange("submission")
    public void removeStageOut(@BindingParam("sout") DataStage sout) {
        submission.removeStageOut(sout);
    }

    @Command
    @NotifyChange("submission")
    public void addStageIn(@BindingParam("sin") DataStage sin, @ContextParam(ContextType.VIEW) Component view) {
        submission.addStageIn(sin);
        checkCredentials(sin.getStorage(), view);
    }

    @Command
    @NotifyChange("submission")
    public void removeStageIn(@BindingParam("sin") DataStage sin) {
        submission.removeStageIn(sin);
    }

    /**
     * Stores the credential for the storage string it is given; a later call for the same storage
     * replaces the earlier credential in the session map.
     */
    @Command
    public void addUserCredential(@BindingParam("storage") String storage,
            @BindingParam("creds") UserPasswordCredential creds) {
        getSessionCredentials().put(storage, creds);
    }

    @Command
    public void checkCredentials(@BindingParam("storage") String storage,
            @ContextParam(ContextType.VIEW) Component view) {
        if (!getSessionCredentials().containsKey(storage)) {
            createUserCredModal(storage, view);
        }
    }

    /**
     * validateForm returns an empty string when the form is complete, otherwise the first problem
     * found, which is shown as an alert and nothing is submitted.
     */
    @Command
    public void submit(@ContextParam(ContextType.VIEW) Component view) throws URISyntaxException {
        String msg = validateForm();
        if (msg.isEmpty()) {
            try {
                JobDefinitionType jdt = genJobDefinition();

                // The id allocated by the JobManager keys the remembered submission, so
                // resubmitting that job later starts from this form's values.
                String id = submitJob(jdt);
                jobs.put(id, this.submission);

                Messagebox.show("Job " + id + " has been created.", "Success", Messagebox.OK,
                        Messagebox.INFORMATION);
                // The parent component may carry the job list's binder under the attribute binder;
                // when it does, the list is told to reload and this dialog closes, otherwise the
                // dialog stays open.
                Binder bind = (Binder) view.getParent().getAttribute("binder");
                if (bind != null) {
                    bind.postCommand("reloadJobs", null);
                    view.detach();
                }
            } catch (MalformedURLException e) {
                log.error("Malformed URL when submitting a job.", e);
                throw new RuntimeException(e);
            }
        } else {
            Clients.alert(msg);
        }
    }

    /**
     * Removes every stored credential of the current session; when there is no current session
     * there is nothing to remove.
     */
    public static void resetCredentials() {
        Session session = Sessions.getCurrent();
        if (session != null) {
            session.removeAttribute(CREDENTIALS_ATTRIBUTE);
        }
    }

    /**
     * Lazily creates the map on first use and stores it in the session, so every caller in that
     * session shares the same instance. Unlike resetCredentials this needs a current session.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, UserPasswordCredential> getSessionCredentials() {
        Session session = Sessions.getCurrent();
        Map<String, UserPasswordCredential> creds =
                (Map<String, UserPasswordCredential>) session.getAttribute(CREDENTIALS_ATTRIBUTE);
        if (creds == null) {
            creds = new HashMap<String, UserPasswordCredential>();
            session.setAttribute(CREDENTIALS_ATTRIBUTE, creds);
        }
        return creds;
    }

    /**
     * Checks run in a fixed order and only the first failure is returned, so the user sees one
     * problem at a time. For a COMPSs job, minVM 2 and maxVM 1 pass the sign checks but fail the
     * ordering check; minVM 0 and maxVM 1 pass.
     */
    private String validateForm() {

        if (submission.getApplication() == null) {
            return "Select an application.";
        }

        if (submission.getDiskSize() <= 0) {
            return "A positive disk size is required (Advanced tab).";
        }

        if (submission.getCores() <= 0) {
            return "The number of cores is required (Advanced tab).";
        }

        if (submission.getMemory() <= 0) {
            return "The memory is required (Advanced tab).";
        }

        if (submission.getWall() <= 0) {
            return "A wall clock time is required (Advanced tab).";
        }

        // VM bounds apply only to COMPSs jobs: a minimum of zero is allowed, but the maximum must
        // be at least one.
        if (submission.isCompss()) {
            if (submission.getMinVM() < 0 || submission.getMaxVM() <= 0) {
                if (submission.getMinVM() < 0) {
                    return "Minimum number of VMs must be greater or equal than zero.";
                }
                else {
                    return "Maximum number of VMs must be greater than zero.";
                }
            }
            if (submission.getMinVM() > submission.getMaxVM()) {
                return "Maximum number of VMs must be greater or equal than minimum.";
            }
        }

        // Only required arguments must have a value; optional ones left empty are skipped later by
        // both generators.
        for (Argument arg : submission.getApplication().getArgs()) {
            if (!arg.isOptional()) {
                if (arg.getValue() == null || arg.getValue().isEmpty()) {
                    return ("A value for argument '" + arg.getName() + "' must be specified.");
                }
            }
        }
        // A stage-in needs a storage and a non-empty source; the target may be absent, in which
        // case the generator code uses the source file name.
        for (DataStage sin : submission.getStageIns()) {
            if (sin.getStorage() == null) {
                return "Missing storage for input file.";
            }
            if (sin.getSource() == null) {
                return "Missing source path for input file.";
            } else if (sin.getSource().isEmpty()) {
                return "Missing source path for input file.";
            }
        }
        // A stage-out needs a storage and a non-empty target; the source may be absent, in which
        // case the target's file name is used.
        for (DataStage sout : submission.getStageOuts()) {
            if (sout.getStorage() == null) {
                return "Missing storage for output file.";
            }
            if (sout.getTarget() == null) {
                return "Missing target path for output file.";
            } else if (sout.getTarget().isEmpty()) {
                return "Missing target path for output file.";
            }
        }
        return "";
    }

    /**
     * Collects the storage locations of the application, stage-ins, stage-outs and logs into a
     * set, so a storage used several times opens at most one modal, then prompts for each location
     * the session lacks.
     */
    private void checkSubmissionCredentials(Component view) {
        Set<String> locations = new HashSet<String>();
        String location = submission.getApplication().getLocation();
        if (location != null) locations.add(location);
        for (DataStage sin : submission.getStageIns()) {
            String sinStorage = sin.getStorage().toString();
            if (sinStorage != null) locations.add(sinStorage);
        }
        for (DataStage sout : submission.getStageOuts()) {
            String soutStorage = sout.getStorage().toString();
            if (soutStorage != null) locations.add(soutStorage);
        }
        String logStorage = null;
        if (submission.getLogs() != null && submission.getLogs().getStorage() != null) {
            logStorage = submission.getLogs().getStorage();
        }
        if (logStorage != null) locations.add(logStorage);

        for (String loc : locations) {
            checkCredentials(loc, view);
        }
    }

    /**
     * Writes the JAXB XML of the definition to standard output as a trace; a marshalling failure
     * only prints its stack trace and submission goes on. The JobManager then starts the job under
     * the current user's name and returns the allocated id.
     */
    private static String submitJob(JobDefinitionType jdt) {

        ObjectFactory of = new ObjectFactory();
        try {
            JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class);
            Marshaller m = jbc.createMarshaller();
            m.marshal(of.createJobDefinition(jdt), System.out);

        } catch (JAXBException e) {
            e.printStackTrace();
        }

        String user = AuthenticationService.getUserCredential().getUsername();
        log.info(" ");
        log.info("User " + user + " is creating an activity:");
        log.info(" ");

        JobManager jobManager = JobManager.getJobManager();
        String allocatedId = jobManager.startJob(user, jdt);

        return allocatedId;
    }

    /**
     * Admins get the full list; other users get their own and public applications filtered by the
     * submission's COMPSs flag.
     */
    private void populateApplications() {
        if (AuthenticationService.getUserCredential().isAdmin()) {
            this.applications = new ListModelList<Application>(DBController.getApplicationList());
        } else {
            this.applications = new ListModelList<Application>(
                    DBController.getApplicationListInclPublic(username, this.submission.isCompss()));
        }
    }

    private JobDefinitionType genJobDefinition() throws MalformedURLException, URISyntaxException {
        if (submission.isCompss()) {
            return genCOMPSsJobDefinition();
        } else {
            return genSingleJobDefinition();
        }
    }

    /**
     * Feeds the submission into a COMPSsJobGenerator: identification, resources and VM bounds,
     * optional tracing, language and classpath, the application, stage-outs, stage-ins, arguments
     * and logs. generateJobDescription then builds the definition that getJobDefinition returns.
     * Credentials are looked up in the session map by storage string, so a storage without an
     * entry passes null.
     */
    private JobDefinitionType genCOMPSsJobDefinition() throws MalformedURLException {
        COMPSsJobGenerator jobgen = new COMPSsJobGenerator();
        Map<String, UserPasswordCredential> credentials = getSessionCredentials();
        Application application = submission.getApplication();

        // Job Identification
        if (submission.getJobName() == null) submission.setJobName(submission.getApplication().getName());
        // A null job name was replaced just above by the application name, and that value stays in
        // the submission that is later remembered.
        jobgen.createJobIdentification(submission.getJobName(), application.getDescription());

        // Application
        jobgen.setExecutable(application.getExecutable());
        jobgen.setVMInfo(application.getImage(), submission.getDiskSize());
        jobgen.setVMCores(submission.getCores());
        jobgen.setVMMemory(submission.getMemory());
        jobgen.setMinVMs(submission.getMinVM());
        jobgen.setMaxVMs(submission.getMaxVM());
        jobgen.setWallClockTime(submission.getWall());
        if (submission.isTracing()) {
            jobgen.setTracing();
        }
        if (submission.getLanguage() != null) {
            // The match is exact and case-sensitive; any other string leads to no setLanguage
            // call.
            if (submission.getLanguage().equals("JAVA")) jobgen.setLanguage(COMPSsJobGenerator.Language.JAVA);
            if (submission.getLanguage().equals("C")) jobgen.setLanguage(COMPSsJobGenerator.Language.C);
            if (submission.getLanguage().equals("PYTHON")) jobgen.setLanguage(COMPSsJobGenerator.Language.PYTHON);
        }
        if (submission.getClasspath() != null) {
            jobgen.setClasspath(submission.getClasspath());
        }
        // application to run
        if (application.getLocation() == null) {
            // Without a location the application is referenced only by name and no credential is
            // passed; otherwise its full path is given with the credential of its location.
            jobgen.createApplication(application.getName());
        } else {
            jobgen.createApplication(application.getFullPath(),
                    credentials.get(application.getLocation()));
        }

        // stage outs
        for (DataStage ds : submission.getStageOuts()) {
            URL target = new URL(ds.getStorage().toString() + ds.getTarget());
            String fileName = "";
            if (ds.getSource() != null) {
                File f = new File(ds.getSource());
                if (f.isAbsolute()) {
                    // For an absolute source such as '/work/res.dat', the name 'res.dat' is passed
                    // along with the full source path; if the target ends in '/', the name becomes
                    // 'res.dat/'.
                    fileName = FilenameUtils.getName(f.getAbsolutePath());
                    if (ds.getTarget().endsWith("/")) {
                        fileName += "/";
                    }
                    if (ds.isZipped()) {
                        jobgen.createZippedStageOut(fileName, ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    } else {
                        jobgen.createStageOut(fileName, ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    }
                } else {
                    // A relative source is passed as it stands, without a separate file name.
                    if (ds.isZipped()) {
                        jobgen.createZippedStageOut(ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    } else {
                        jobgen.createStageOut(ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    }
                }
            } else {
                // without a source, the file name of the target is used
                fileName = FilenameUtils.getName(target.toString());
                if (ds.isZipped()) {
                    jobgen.createZippedStageOut(fileName, target,
                            credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                } else {
                    jobgen.createStageOut(fileName, target, credentials.get(ds.getStorage()),
                            Boolean.valueOf(ds.getUpdate()));
                }
            }
        }
        // stage ins
        for (DataStage ds : submission.getStageIns()) {
            // The source URL is built the same way, by joining storage and source path directly.
            URL source = new URL(ds.getStorage().toString() + ds.getSource());
            String fileName = "";
            // no zipped stage-ins
            if (ds.getTarget() != null) {
                File f = new File(ds.getTarget());
                if (f.isAbsolute()) {
                    fileName = FilenameUtils.getName(f.getAbsolutePath());
                    // Here the trailing-slash test is on the absolute target itself: '/data/in/'
                    // gives the name 'in', which becomes 'in/'.
                    if (ds.getTarget().endsWith("/")) {
                        fileName += "/";
                    }
                    jobgen.createStageIn(fileName, source, ds.getTarget(),
                            credentials.get(ds.getStorage()));
                } else {
                    // A relative target is used directly as the file name.
                    jobgen.createStageIn(ds.getTarget(), source, credentials.get(ds.getStorage()));
                }
            } else {
                // without a target, the file name of the source is used
                fileName = FilenameUtils.getName(source.toString());
                jobgen.createStageIn(fileName, source, credentials.get(ds.getStorage()));
            }

        }
        
        //arguments
        for (Argument arg : application.getArgs()) {
            // Null or empty values are skipped, which is how unused optional arguments drop out.
            if (arg.getValue() != null && !arg.getValue().isEmpty()) {
                String fullArg = arg.getValue();
                if (arg.isInput()) {
                    // check if it is an absolute path
                    if (!new File(arg.getValue()).isAbsolute()) {
                        // A relative input is rooted at the generator's shared point, so
                        // 'data.csv' becomes SHAREDPOINT + '/data.csv'; with prefix '-i' the
                        // argument becomes '-i ' followed by that path.
                        fullArg = COMPSsJobGenerator.SHAREDPOINT + "/" + fullArg;
                    }
                }
                if (arg.getPrefix() != null && !arg.getPrefix().isEmpty()) {
                    fullArg = arg.getPrefix() + " " + fullArg;
                }
                jobgen.createArgument(fullArg);
            }
        }

        // logs location
        String logsStorage = submission.getLogs().getStorage();
        // getLogs() must be non-null here; a logs URL is requested only when a log storage is set,
        // and again joins storage and target directly.
        if (logsStorage != null) {
            URL logsUrl = new URL(logsStorage + submission.getLogs().getTarget());
            jobgen.createLogs(logsUrl, credentials.get(logsStorage));
        }

        // Called after all parts have been fed in; getJobDefinition then returns the built
        // definition.
        jobgen.generateJobDescription();
        return jobgen.getJobDefinition();
    }

    /**
     * Same flow as the COMPSs variant, but with SingleJobGenerator, no VM bounds, tracing,
     * language or classpath, and the application created before the identification.
     */
    private JobDefinitionType genSingleJobDefinition() throws MalformedURLException, URISyntaxException {
        SingleJobGenerator jobgen = new SingleJobGenerator();
        Map<String, UserPasswordCredential> credentials = getSessionCredentials();
        Application application = submission.getApplication();

        // application
        if (application.getLocation() == null) {
            jobgen.createApplication(application.getName());
        } else {
            jobgen.createApplication(application.getFullPath(),
                    credentials.get(application.getLocation()));
        }

        // Identification
        if (submission.getJobName() == null) submission.setJobName(submission.getApplication().getName());
        // As in the COMPSs variant, a null job name was set to the application name just above,
        // and the submission keeps it.
        jobgen.createJobIdentification(submission.getJobName(), application.getDescription());

        // Application slot
        jobgen.setExecutable(application.getExecutable());

        jobgen.setVMInfo(application.getImage(), submission.getDiskSize());
        jobgen.setVMCores(submission.getCores());
        jobgen.setVMMemory(submission.getMemory());
        jobgen.setWallClockTime(submission.getWall());

        // stage outs
        for (DataStage ds : submission.getStageOuts()) {
            URL target = new URL(ds.getStorage().toString() + ds.getTarget());
            String fileName = "";
            if (ds.getSource() != null) {
                File f = new File(ds.getSource());
                if (f.isAbsolute()) {
                    fileName = FilenameUtils.getName(f.getAbsolutePath());
                    if (ds.getTarget().endsWith("/")) {
                        fileName += "/";
                    }
                    if (ds.isZipped()) {
                        jobgen.createZippedStageOut(fileName, ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    } else {
                        jobgen.createStageOut(fileName, ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    }
                } else {
                    if (ds.isZipped()) {
                        jobgen.createZippedStageOut(ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    } else {
                        jobgen.createStageOut(ds.getSource(), target,
                                credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                    }
                }
            } else {
                // without a source, the file name of the target is used
                fileName = FilenameUtils.getName(target.toString());
                if (ds.isZipped()) {
                    jobgen.createZippedStageOut(fileName, target,
                            credentials.get(ds.getStorage()), Boolean.valueOf(ds.getUpdate()));
                } else {
                    jobgen.createStageOut(fileName, target, credentials.get(ds.getStorage()),
                            Boolean.valueOf(ds.getUpdate()));
                }
            }
        }
        // stage ins
        for (DataStage ds : submission.getStageIns()) {
            URL source = new URL(ds.getStorage().toString() + ds.getSource());
            String fileName = "";
            // no zipped stage-ins
            if (ds.getTarget() != null) {
                File f = new File(ds.getTarget());
                if (f.isAbsolute()) {
                    fileName = FilenameUtils.getName(f.getAbsolutePath());
                    if (ds.getTarget().endsWith("/")) {
                        fileName += "/";
                    }
                    jobgen.createStageIn(fileName, source, ds.getTarget(),
                            credentials.get(ds.getStorage()));
                } else {
                    jobgen.createStageIn(ds.getTarget(), source, credentials.get(ds.getStorage()));
                }
            } else {
                // without a target, the file name of the source is used
                fileName = FilenameUtils.getName(source.toString());
                jobgen.createStageIn(fileName, source, credentials.get(ds.getStorage()));
            }

        }

        // arguments
        for (Argument arg : application.getArgs()) {
            // Unlike the COMPSs variant, a prefixed argument keeps its raw value and is not rooted
            // at the shared point: prefix '-i' with 'data.csv' gives '-i data.csv'. Only
            // unprefixed relative inputs are rooted.
            if (arg.getValue() != null && !arg.getValue().isEmpty()) {
                if (arg.getPrefix() != null && !arg.getPrefix().isEmpty()) {
                    jobgen.createArgument(arg.getPrefix() + " " + arg.getValue());
                } else if (arg.isInput()) {
                    // check if it is an absolute path
                    if (!new File(arg.getValue()).isAbsolute()) {
                        jobgen.createArgument(SingleJobGenerator.SHAREDPOINT + "/" + arg.getValue());
                    } else {
                        jobgen.createArgument(arg.getValue());
                    }
                } else {
                    jobgen.createArgument(arg.getValue());
                }
            }
        }

        // logs location
        String logsStorage = submission.getLogs().getStorage();
        if (logsStorage != null) {
            URL logsUrl = new URL(logsStorage + submission.getLogs().getTarget());
            jobgen.createLogs(logsUrl, credentials.get(logsStorage));
        }

        jobgen.generateJobDescription();
        return jobgen.getJobDefinition();
    }

    /**
     * Builds the usercred page as a child of the view, passing the storage under the key storage,
     * and shows it modally.
     */
    private void createUserCredModal(String storage, Component view) {
        final Map<String, Object> args = new HashMap<String, Object>();
        args.put("storage", storage);
        final Window modal = (Window) Executions.createComponents("/zul/usercred.zul", view, args);
        modal.doModal();
    }
    
    /*
     * Rebuilds a job submission from the stored job instance.
     */
    private JobSubmission getJobSubmissionFromJobInstance(String jobId) throws URISyntaxException {
        JobSubmission submission = new JobSubmission();
        
        JobManager jobManager = JobManager.getJobManager();
        JobInstance job = jobManager.getJobStore().get(jobId);
        
        // Application
        String appName = job.getAppName();
        // A name ending in 'tar.gz' loses its last seven characters, so 'myapp.tar.gz' becomes
        // 'myapp' before the database lookup.
        if (appName.endsWith("tar.gz")) {
        	appName = job.getAppName().substring(0, job.getAppName().length()-7);
        }
        submission.setApplication(DBController.getApplication(appName));
        // Identification
        submission.setJobName(job.getJsdl().getJobDescription().getJobIdentification().getJobName());
        // Application
        submission.setMinVM(job.getMinNumOfVMs());
        submission.setMaxVM(job.getMaxNumOfVMs());
        submission.setCores(job.getVMCores());
        // Memory and disk size come back as numeric objects and are narrowed to float for the
        // form.
        submission.setMemory(job.getVMMemory().floatValue());
        submission.setDiskSize(job.getDiskSize().floatValue());
        submission.setWall(job.getWallClockLimit());
        // Tracing
        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing")) != null) {
        	// Tracing, language and classpath are read from the JSDL application's extra
        	// attributes; an absent attribute leaves the form field untouched.
        	submission.setTracing(Boolean.parseBoolean(job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing"))));
        }
        // Language
        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("lang")) != null) {
        	String lang = job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("lang"));
        	// Upper-casing makes a stored 'python' match 'PYTHON', the string that the language
        	// list and genCOMPSsJobDefinition compare with.
        	submission.setLanguage(lang.toUpperCase());
        }
        // Classpath
        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath")) != null) {
        	submission.setClasspath(job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath")));
        }
        
        // Declare if job is COMPSs or not
        if (job instanceof COMPSsJobInstance) {
        	// Only COMPSs instances set the flag; other jobs leave it as the new JobSubmission has
        	// it.
        	submission.setCompss(true);
        }  
        
        // STORAGE
        for (DataStagingType ds : job.getDataStaging()) {
            // Each staging entry yields at most one form row. Entries with a Direction attribute
            // are classified by it; the others are sorted by the rules below; log entries are left
            // to the second loop.
            DataStage submissionDS = new DataStage();
            String location = null;
            URI uri = null;
            
            // Check if staging is an update
        	if (ds.getOtherAttributes().get(new QName("Update")) != null) {
        		// A missing Update or Zipped attribute means false; Boolean.parseBoolean also
        		// gives false for any text other than a case-insensitive 'true'.
        		Boolean update = Boolean.parseBoolean(ds.getOtherAttributes().get(new QName("Update")));
        		submissionDS.setUpdate(update);
        	} else {
        		submissionDS.setUpdate(false);
        	}
            
        	// Check if staging is zipped
        	if (ds.getOtherAttributes().get(new QName("Zipped")) != null) {
        		Boolean zipped = Boolean.parseBoolean(ds.getOtherAttributes().get(new QName("Zipped")));
        		submissionDS.setZipped(zipped);
        	} else {
        		submissionDS.setZipped(false);
        	}
        	
        	// StageInStageOut
        	if (ds.getOtherAttributes().get(new QName("Direction")) != null) {
        		String direction = ds.getOtherAttributes().get(new QName("Direction"));
        		if (direction.equals("in")) {
    				uri = new URI(ds.getSource().getURI());
        		} else {
        			uri = new URI(ds.getTarget().getURI());
        		}
	            
            	if (uri.getHost() == null) {
            		location = uri.getScheme() + "://";
            	} else {
            		location = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
            	}
            	    	        
	            submissionDS.setStorage(location);
	            
	            // Both the source and target URIs are parsed here, so an entry with a direction
	            // must carry both; only their paths are kept, since the storage part is held
	            // separately.
	            submissionDS.setSource(new URI(ds.getSource().getURI()).getPath().toString());
	            submissionDS.setTarget(new URI(ds.getTarget().getURI()).getPath().toString());
        		if (direction.equals("in")) {
		            submission.addStageIn(submissionDS);
        		} else {
        			submission.addStageOut(submissionDS);
        		}
        		// Skips the fallback rules below, which apply only to entries without a direction.
        		continue;
        	} 
        	
            // Without a direction, non-log entries become stage-outs when they have no source or
            // their file name equals appName plus '.tar.gz', and stage-ins otherwise; a stage-out
            // candidate without a target is dropped.
            if (ds.getOtherAttributes().get(new QName("Syslog")) == null && ds.getOtherAttributes().get(new QName("Compsslog")) == null) {
            	if (ds.getSource() == null || ds.getFileName().equals(appName + ".tar.gz")) {
            		if (ds.getTarget() != null) {
		            	uri = new URI(ds.getTarget().getURI());
		            	
		            	if (uri.getHost() == null) {
		            		location = uri.getScheme() + "://";
		            	} else {
		            		location = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
		            	}
		            	    	        
		                submissionDS.setStorage(location);
		                
		                // Only the target path is restored, so on resubmission the generator code
		                // names the file after the target.
		                submissionDS.setTarget(new URI(ds.getTarget().getURI()).getPath().toString());
		            	
            		submission.addStageOut(submissionDS);
            		}
            	} else {
	            	
	            	uri = new URI(ds.getSource().getURI());
	            	
	            	if (uri.getHost() == null) {
	            		location = uri.getScheme() + "://";
	            	} else {
	            		location = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
	            	}
	        	    	        
	                submissionDS.setStorage(location);
	                
	                // Only the source path is restored, so on resubmission the file name comes
	                // from the source URL.
	                submissionDS.setSource(new URI(ds.getSource().getURI()).getPath().toString());
	            	
	                submission.addStageIn(submissionDS);
            	}
            } 
        }
        
        // LOGS
        for (DataStagingType ds : job.getDataStaging()) {
        	// The first entry whose Syslog attribute parses as true sets the logs location, and
        	// the loop stops there.
        	if (ds.getOtherAttributes().get(new QName("Syslog")) != null) {
        		String location = null;
	        	Boolean syslog = Boolean.parseBoolean(ds.getOtherAttributes().get(new QName("Syslog")));
	        	if (syslog) {
	        		DataStage logsDS = new DataStage();
	        		
		        	URI uri = new URI(ds.getTarget().getURI());
		        	
	            	if (uri.getHost() == null) {
	            		location = uri.getScheme() + "://";
	            	} else {
	            		location = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
	            	}
		        	
	            	logsDS.setStorage(location);
	            	// Only the directory of the target is kept, with a leading slash:
	            	// '/runs/42/out.log' gives 'runs/42/' from FilenameUtils.getPath, stored as
	            	// '/runs/42/'.
	            	logsDS.setTarget("/" + FilenameUtils.getPath(uri.getPath().toString()));
	            	
	            	submission.setLogs(logsDS);
	            	
	            	break;
	        	}
        	}
        }
        
        // If no entry has Syslog set to true, the logs stay as the new JobSubmission created them.
        return submission;
    }
}
