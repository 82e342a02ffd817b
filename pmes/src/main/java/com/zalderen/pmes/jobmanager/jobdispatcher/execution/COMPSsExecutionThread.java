/*
 * Runs one job end to end on a remote master VM. It records the start, takes a master from the
 * static pool or creates one, makes a shared tmp dir, and stages inputs in. It then runs the SAGA
 * job over SSH and, after it ends, inspects the COMPSs log, packs logs, zips outputs, stages
 * outputs out, stores status, times and price, and releases or terminates the VMs. run() drives
 * processRequests and then tells the dispatcher the job ended. cancel() may be called from another
 * thread: it sets the volatile cancelSignal, which processRequests checks at four points, each
 * with its own cleanup for what exists so far.
 */
package com.zalderen.pmes.jobmanager.jobdispatcher.execution;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.WallClockThread;
import com.zalderen.pmes.jobmanager.datastager.JobDataStager;
import com.zalderen.pmes.jobmanager.jobdispatcher.FilesUpdaterThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.SourceTargetType;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.file.Directory;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;
import org.ogf.saga.job.JobService;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.monitoring.Metric;
import org.ogf.saga.monitoring.Monitorable;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URLFactory;

/**
 * Each instance serves a single JobInstance and, as a Thread, can be started only once; its fields
 * hold what the run path and the cancel path share.
 */
public class COMPSsExecutionThread extends Thread implements ExecutionThread {

    /**
     * Static, so every instance and every CallBack reads the same value; each two-argument
     * constructor overwrites it with the global ACCOUNTING flag ANDed with that job's own setting.
     */
    private static boolean accounting = false;
    private ConfigManager configManager = null;

    private JobDispatcher jobDispatcher = null;

    private Logger logger = null;

    private boolean debug = false;

    // Job data
    private JobInstance job;
    /**
     * Written by cancel() on the caller's thread and read by this thread; volatile makes the write
     * visible at the next checkpoint or polling pass without locking.
     */
    private volatile boolean cancelSignal = false;
    /**
     * True only when the master came from the static pool; cleanup then returns it with
     * releaseResource before terminating VMs, while a master created for this job is only
     * terminated.
     */
    private boolean staticMaster = false;
    /**
     * Stays null until stage-in has finished, so a cancel() before that point only raises the flag
     * and the job is stopped at the next checkpoint instead of on the remote side.
     */
    private Job sagaJob = null;
    /**
     * Cleared in the finally block of the executor task; the polling loop in processRequests stops
     * on it.
     */
    private volatile boolean isRunning = true;

    /**
     * Created per run in processRequests, started only after the remote job is submitted, and also
     * used after the run to rebuild the COMPSs monitor.
     */
    private FilesUpdaterThread filesUpdaterThread = null;
    private ResourceManager resManager = null;
    private ResourceBroker resBroker = null;
    private JobDataStager dataStager = null;

    /**
     * Leaves every job-related field null; only the two-argument constructor prepares an instance
     * that run() can use.
     */
    public COMPSsExecutionThread() {
        super();
    }

    /**
     * Takes the logger from the job and the dispatcher, resource manager and broker from the
     * JobManager singleton. Exceptions are printed and not rethrown, so fields assigned after a
     * failing step keep their null defaults; job itself is assigned last.
     */
    public COMPSsExecutionThread(String name, JobInstance j) {
        super(name);
        try {
            this.logger = j.getLogger();
            this.debug = logger.isDebugEnabled();
            this.configManager = ConfigManager.getConfigManager();
            // Job-level accounting only takes effect when the global ACCOUNTING switch is on as
            // well.
            accounting = configManager.ACCOUNTING && j.isAccountingEnabled();
            this.jobDispatcher = JobManager.getJobManager().getJobDispatcher();
            this.resManager = JobManager.getJobManager().getResourceManager();
            this.resBroker = resManager.getResourceBroker();
            this.dataStager = new JobDataStager(resBroker, logger);
            this.job = j;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        // processRequests stores the final status and does all cleanup itself; the end
        // notification below is reached whenever it returns, so cancelled, failed and finished
        // jobs are all reported the same way.
        processRequests(job);

        // Notify the dispatcher of the job end
        try {
            notifyEndJob(job.getId());
        } catch (Exception e) {
            logger.error("Error notifying job " + job.getId() + " end.");
            e.printStackTrace();
        }

    }

    /*
     * This method cancels the running job at execution
     *
     */
    public void cancel() throws Exception {
        // The flag is raised before sagaJob.cancel(), so when the cancelled remote job makes
        // waitFor() return and clears isRunning, processRequests already sees cancelSignal and
        // takes the cancel branch instead of treating the run as finished. Any Exception is
        // printed and swallowed, so callers never receive one.
        try {
            if (sagaJob != null) {
                logger.debug("Job " + job.getId() + " running, cancelling it.");
                cancelSignal = true;
                sagaJob.cancel();
            } else {
                cancelSignal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Notify end job to job dispatcher
     *
     */
    private void notifyEndJob(String Id) throws Exception {
        // Hands the job id to the shared JobDispatcher; run() calls this once processRequests has
        // returned.
        jobDispatcher.notifyEndJob(Id);
    }

    /**
     * Carries the job through a fixed order: start record, master, tmp dir, stage-in, execution,
     * post-processing, stage-out, status and accounting, cleanup. Each cancel checkpoint and the
     * catch block perform only the cleanup needed for the steps done so far and then return early;
     * only the normal path falls through to the JM log staging at the end.
     */
    private void processRequests(JobInstance job) {

        // Built up front but started only after the start time is stored; every exit path after
        // that point calls stop_thread on it.
        WallClockThread wallClockThread = new WallClockThread(
                "PMES COMPSs Job WallClockTime control thread.", job);

        filesUpdaterThread = new FilesUpdaterThread(
                "PMES Job Files Updater thread.", job);

        // Tracing
        Boolean tracing = false;
        // Only the presence of the attribute is tested, so any value of Tracing, even "false",
        // turns tracing on.
        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing")) != null) {
            tracing = true;
        }

        // Create SAGA Session
        Session session = null;
        try {
            // A failure here is only printed, and the job continues with whatever session was
            // created.
            session = SessionFactory.createSession(false);
            // Add the SSH context to the session
            Context sshContext = ContextFactory.createContext("ssh");
            session.addContext(sshContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First checkpoint, before the start time is stored: no VM or remote files exist yet, so
        // only status, accounting and finish time are written and no elapsed time is computed.
        if (cancelSignal) {
            logger.info("Cancelling job " + job.getJobName() + " at: "
                    + Calendar.getInstance().getTime());

            job.setJobStatus(JobInstance.Status.CANCELLED, true);
            DBController.updateObject(job.getId(), "status",
                    JobInstance.Status.CANCELLED);

            // DB Accounting
            try {
                if (accounting) {
                    DBController.accountJobStatus(
                            job.getId(),
                            JobInstance.Status.CANCELLED);
                }

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Clean up JM logs
                cleanJobLog(job);

                logger.debug("Job " + job.getId()
                        + " cancelled before execution.");
            } catch (Exception e) {
                logger.error("Failed on cleaning up job " + job.getJobName()
                        + " logs.");
                logger.error(e);
                e.printStackTrace();
            }
            // Every early return closes the session itself, because the close at the end of the
            // method is skipped.
            session.close();
            return;
        }

        try {

            // Save start date
            job.setStartTime(System.currentTimeMillis());
            DBController.updateLong(job.getId(), "starttime",
                    job.getStartTime());
            Date startingDate = Calendar.getInstance().getTime();
            job.setStartingDate(startingDate);
            DBController.updateText(job.getId(), "startdate",
                    startingDate.toString());

            if (accounting) {
                DBController.accountJobStartDate(job);
            }

            logger.info("Starting job: " + job.getJobName() + " at: "
                    + startingDate);

            // Start job wallclock thread
            wallClockThread.start();

            // ====================================================================
            // 1) Create the Master VM to run the box
            // ====================================================================
            String masterIP = null;

            // A pool master is used only when the pool is running and has at least one free
            // resource for this job. Otherwise a fresh VM named "pmes" plus the job id is created
            // with the job's instance type, architecture and image.
            if (resManager.isPoolStarted()
                    && resManager.getNumberOfFreeResourcesForJob(job) > 0) {
                logger.info(
                        "Retrieving a Master VM from " + resManager.getNumberOfFreeResourcesForJob(job) 
                        + " static VMs available for the job.");
                masterIP = resManager.getResource(session, job, logger);

                staticMaster = true;
            } else {
                logger.info("Creating Master VM with " + job.getDiskSize() + " GB of disk...");
                masterIP = resBroker.createMaster(session, "pmes" + job.getId(), job.getJobName(),
                        job.getUserName(), job.getResources(), job.getProject(),
                        job.getExecutable(), job.getAppName(),
                        job.getJobNeeds().getMasterInstanceType(),
                        job.getVMArch(), job.getVMImage(), logger);
            }

            // Recorded in memory and in the DB; the catch block later uses a non-null host name to
            // decide whether there is a master to clean up.
            job.setHostName(masterIP);

            DBController.updateText(job.getId(), "hostname",
                    masterIP);

            // Check for cancelling signal
            if (cancelSignal) {
                logger.info("Cancelling job " + job.getJobName() + " at: "
                        + Calendar.getInstance().getTime());

                job.setJobStatus(JobInstance.Status.CANCELLED, true);
                DBController.updateObject(job.getId(), "status",
                        JobInstance.Status.CANCELLED);

                if (accounting) {
                    DBController.accountJobStatus(
                            job.getId(),
                            JobInstance.Status.CANCELLED);
                }

                if (job.isWallClockLimitReached()) {
                    logger.info("Job " + job.getJobName()
                            + " wall clock time limit of "
                            + job.getWallClockLimit() + " minutes reached.");
                }

                logger.info("Cancelling job " + job.getId() + " Master VM creation.");

                wallClockThread.stop_thread();

                if (staticMaster) {
                    resManager.releaseResource(job.getHostName());

                    // Clean VMs of the Master
                    resBroker.terminateVMs(job);
                } else {
                    // Clean VMs of the Master
                    resBroker.terminateVM(job.getHostName());
                }

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Save elapsed time
                job.calcElapsedTime();
                DBController.updateLong(job.getId(),
                        "elapsedtime", job.getElapsedTime());

                // Clean up JM outputs
                cleanUp(job);

                // Clean up JM logs
                cleanJobLog(job);

                session.close();
                return;
            }

            // The SAGA job service runs commands on the master over SSH as CLOUD_VM_USER; the job
            // description was built in advance and is held by the JobInstance.
            JobService js = JobFactory.createJobService(URLFactory.createURL(
                    "commandlinessh://"
                    + configManager.CLOUD_VM_USER
                    + "@" + job.getHostName()));
            // Get job description
            JobDescription jd = job.getJobDescription();

            //Get Job id
            String jobId = job.getId();

            // ====================================================================
            // 2) Connect to remote pool (Master Node) with SSH & create and run
            // the job
            // ====================================================================
            logger.debug(" ");
            logger.debug("Starting COMPSs Job " + job.getJobName() + " on host " + job.getHostName());
            logger.debug(" ");

            // Create remote job
            Job jobS = js.createJob(jd);

            // Create a shared tmp dir
            createTmpSharedDir(job);

            // Update job status
            job.setJobStatus(JobInstance.Status.RUNNING_STAGE_IN, true);
            DBController.updateObject(job.getId(),
                    "status", JobInstance.Status.RUNNING_STAGE_IN);

            if (accounting) {
                DBController.accountJobStatus(
                        job.getId(),
                        JobInstance.Status.RUNNING_STAGE_IN);
            }

            // *******************
            // STAGE IN MODULE
            // *******************
            dataStager.dataStage(session, job, "in", false);

            // Check for cancelling signal
            if (cancelSignal) {
                logger.info("Cancelling job " + job.getJobName() + " at: "
                        + Calendar.getInstance().getTime());

                job.setJobStatus(JobInstance.Status.CANCELLED, true);
                DBController.updateObject(job.getId(), "status",
                        JobInstance.Status.CANCELLED);

                if (accounting) {
                    DBController.accountJobStatus(
                            job.getId(),
                            JobInstance.Status.CANCELLED);
                }

                if (job.isWallClockLimitReached()) {
                    logger.info("Job " + job.getJobName()
                            + " wall clock time limit of "
                            + job.getWallClockLimit() + " minutes reached.");
                }

                if (staticMaster) {
                    logger.info("Releasing job " + job.getId() + " Master VM");
                } else {
                    logger.info("Shutting down job " + job.getId() + " Master VM");
                }

                wallClockThread.stop_thread();

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Save elapsed time
                job.calcElapsedTime();
                DBController.updateLong(job.getId(),
                        "elapsedtime", job.getElapsedTime());

                // Clean up job files
                logger.info(" ");
                logger.info("Cleaning up application files... ");
                logger.info(" ");
                cleanJobFiles(session, job);

                // Clean up JM logs
                cleanJobLog(job);

                // Clean up JM outputs
                cleanUp(job);

                if (staticMaster) {
                    resManager.releaseResource(job.getHostName());
                }

                // Clean VMs of the Master
                resBroker.terminateVMs(job);

                session.close();
                return;
            }

            // Run again after stage-in so that anything added under the tmp dir during stage-in
            // gets the configured permissions too.
            changeTmpDirPerms(job);
            
            // Published only now; from here on cancel() also cancels the remote job directly.
            sagaJob = jobS;

            // Both metrics route remote state changes to job statuses through CallBack, which
            // looks the job up by id in the JobStore.
            jobS.addCallback("job.state", new CallBack(jobId));
            jobS.addCallback("job.state_detail", new CallBack(jobId));

            // Print execution command
            printExecCommand(job);

            // run() and waitFor() block, so they run on a separate single thread. This thread
            // stays free to poll cancelSignal every JOB_RUNNING_CHECK_PERIOD milliseconds.
            // isRunning turns false once run() and waitFor() end, normally or not.
            ExecutorService execService = Executors.newSingleThreadExecutor();
            execService.execute(new Runnable() {
                public void run() {
                    try {
                        // Execute COMPSs Job (*** main body ***)
                        sagaJob.run();
                        // Started only after run() returns, so file updates begin once the remote
                        // job is submitted; the finally block stops the updater whether waitFor()
                        // ends normally or throws.
                        filesUpdaterThread.start();
                        sagaJob.waitFor();

                    } catch (NotImplementedException e) {
                        e.printStackTrace();
                    } catch (IncorrectStateException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (NoSuccessException e) {
                        e.printStackTrace();
                    } finally {
                        filesUpdaterThread.stop_thread();
                        isRunning = false;
                    }

                }
            });

            // Cancellation is noticed within one JOB_RUNNING_CHECK_PERIOD: with 5000 ms, a
            // cancel() arriving just after a check waits about 5 s before the loop reacts.
            while (isRunning) {
                if (cancelSignal) {

                    // The updater is stopped here as well as in the worker's finally, because
                    // shutdownNow only interrupts the worker and the loop breaks without waiting
                    // for it.
                    filesUpdaterThread.stop_thread();
                    execService.shutdownNow();
                    break;
                }
                Thread.sleep(configManager.JOB_RUNNING_CHECK_PERIOD);
            }
            // Lets the worker thread end once its task finishes, in both the normal and the
            // cancelled case.
            execService.shutdown();

            // Check for cancelling signal
            if (cancelSignal) {
                logger.info("Cancelling job " + job.getJobName() + " at: "
                        + Calendar.getInstance().getTime());

                job.setJobStatus(JobInstance.Status.CANCELLED, true);
                DBController.updateObject(job.getId(), "status",
                        JobInstance.Status.CANCELLED);

                if (accounting) {
                    DBController.accountJobStatus(
                            job.getId(),
                            JobInstance.Status.CANCELLED);
                }

                if (job.isWallClockLimitReached()) {
                    logger.info("Job " + job.getJobName()
                            + " wall clock time limit of "
                            + job.getWallClockLimit() + " minutes reached. ");
                }

                wallClockThread.stop_thread();

                filesUpdaterThread.update_COMPSsMonitor(job);
                packJobsLogs(job);
                // zipNeededOutputs rewrites the staging entries to the archive names, so it must
                // come before the stage-out that reads them.
                job = zipNeededOutputs(job);
                dataStager.dataStage(session, job, "out", false);
                logger.info(" ");
                logger.info("Cleaning up application files... ");

                // Clean up job files
                cleanUp(job);
                cleanJobFiles(session, job);

                // Clean up JM logs
                cleanJobLog(job);

                if (staticMaster) {
                    logger.info(" ");
                    logger.info("Releasing job " + job.getId() + " Master VM");
                    resManager.releaseResource(job.getHostName());
                    resBroker.terminateVMs(job);
                } else {
                    logger.info(" ");
                    logger.info("Shutting down job " + job.getId() + " Master VM");
                    resBroker.terminateVMs(job);
                }

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Save elapsed time
                job.calcElapsedTime();
                DBController.updateLong(job.getId(),
                        "elapsedtime", job.getElapsedTime());

                session.close();
                return;
            }

                // The cast requires the first extension element of the application to be an
                // HPCProfileApplicationType; if it is not, or the list is empty, this throws and
                // the job takes the failure path.
                HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement<?>) job.getJsdl().getJobDescription().getApplication().getAny().get(0)).getValue();
                
                // Check if job was correctly executed or not
                boolean finishedOk = checkNonFailedJob(job);
                
                // Compose & update COMPSs monitor
                filesUpdaterThread.update_COMPSsMonitor(job);
                packJobsLogs(job);
                // Zip needed outputs
                job = zipNeededOutputs(job);

                // Generate Paraver trace transformation
                if (tracing) {
                    // Moves the trace files only when tracing was requested; a failed move throws
                    // and fails the job.
                    genParaverTrace();
                }           
                
                // Generate DOT conversion
                convertDotGraphToPDF();

                // *******************
                // STAGE OUT MODULE
                // *******************
                dataStager.dataStage(session, job, "out", false);

                if (!finishedOk) {
                    // Set job status to failed and log error messages
                    String errorMsg = "Job " + job.getJobName()
                            + " finished with errors.";

                    // Overrides the current status, for example RUNNING_STAGE_OUT set by CallBack
                    // after DONE.
                    job.setJobStatus(JobInstance.Status.FAILED, true);
                    DBController.updateObject(job.getId(),
                            "status", JobInstance.Status.FAILED);

                    if (accounting) {
                        DBController.accountJobStatus(
                                job.getId(),
                                JobInstance.Status.FAILED);
                    }

                    job.setJobErrorMsg(errorMsg);
                    DBController.updateText(job.getId(),
                            "errormsg", job.getJobErrorMsg());
                    logger.error("Error Message: " + errorMsg);
                }

                // FINISHED is set only if nothing has marked the job CANCELLED or FAILED; FAILED
                // may come from the log check above or from CallBack on a remote FAILED state.
                JobInstance.Status jobStatus = job.getJobStatus();
                if (jobStatus != JobInstance.Status.CANCELLED) {
                    if (jobStatus != JobInstance.Status.FAILED) {
                        // Set job status to finished
                        job.setJobStatus(JobInstance.Status.FINISHED, true);
                        DBController.updateObject(job.getId(),
                                "status", JobInstance.Status.FINISHED);

                        if (accounting) {
                            DBController.accountJobStatus(
                                    job.getId(),
                                    JobInstance.Status.FINISHED);
                        }
                    }
                }

                // Stop wallclock time
                wallClockThread.stop_thread();

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Save elapsed time
                job.calcElapsedTime();
                DBController.updateLong(job.getId(),
                        "elapsedtime", job.getElapsedTime());

                // Save price
                job.setPrice(computeCurrentPrice(job));

                // These entries receive the job after finish time, elapsed time and price have all
                // been set on it.
                if (accounting) {
                    DBController.accountJobFinishDate(job);
                    DBController.accountJobDuration(job);
                    DBController.accountJobPrice(job);
                }

                // Clean up job files
                logger.info(" ");
                logger.info("Cleaning up application files... ");
                logger.info(" ");
                // cleanUp removes the local temp XML files; cleanJobFiles removes the remote tmp
                // dir, now that outputs have been staged out.
                cleanUp(job);
                cleanJobFiles(session, job);

                if (staticMaster) {
                    logger.info("Releasing job " + job.getId() + " Master VM");
                    resManager.releaseResource(job.getHostName());
                    resBroker.terminateVMs(job);
                } else {
                    logger.info("Shutting down job " + job.getId() + " Master VM");
                    resBroker.terminateVMs(job);
                }

                // Log the job elapsed time
                Long elapsedTime = job.getElapsedTime();
                // Elapsed time is treated as seconds: 3725 prints as 1:02:05, since 3725/3600 = 1,
                // (3725%3600)/60 = 2 and 3725%60 = 5.
                logger.info("Job: " + job.getJobName()
                        + " finished in " + String.format("%d:%02d:%02d",
                        elapsedTime / 3600, (elapsedTime % 3600) / 60, (elapsedTime % 60))
                        + " at: " + Calendar.getInstance().getTime());

            } catch (Throwable e) {
                // Stop wallclock time
                wallClockThread.stop_thread();

                // Uses the Throwable's toString, which is its class name followed by its message
                // when one is set.
                String errorMsg = "" + e;
                job.setJobStatus(JobInstance.Status.FAILED, true);
                DBController.updateObject(job.getId(),
                        "status", JobInstance.Status.FAILED);

                if (accounting) {
                    DBController.accountJobStatus(
                            job.getId(),
                            JobInstance.Status.FAILED);
                }

                job.setJobErrorMsg(errorMsg);
                DBController.updateText(job.getId(),
                        "errormsg", job.getJobErrorMsg());
                e.printStackTrace();
                logger.error("Error Message: " + errorMsg);

                logger.info(" ");
                logger.info("Cleaning up application files... ");
                logger.info(" ");

                // Save finish time
                job.setFinishTime(System.currentTimeMillis());
                DBController.updateLong(job.getId(),
                        "finishtime", job.getFinishTime());

                job.setFinishDate(Calendar.getInstance().getTime());
                DBController.updateText(job.getId(), "finishdate",
                        job.getFinishDate().toString());

                // Save elapsed time
                job.calcElapsedTime();
                DBController.updateLong(job.getId(),
                        "elapsedtime", job.getElapsedTime());

                // Clean up
                if (job.getHostName() != null) {
                    try {
                        cleanJobFiles(session, job);
                    } catch (Exception e1) {
                        logger.error(e1.getMessage());
                    }

                    try {
                        if (staticMaster) {
                            logger.info("Releasing job " + job.getId()
                                    + " Master VM");
                            resManager.releaseResource(job.getHostName());
                            resBroker.terminateVMs(job);
                        } else {
                            logger.info("Shutting down job " + job.getId()
                                    + " Master VM");
                            resBroker.terminateVMs(job);
                        }
                    } catch (Exception e1) {
                        logger.error("Error on stopping Master VM of job "
                                + job.getJobName() + " with message "
                                + e1.getMessage());
                    }
                }
                
                try {
                    dataStager.dataStageJMLog(session, job);
                    cleanUp(job);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                
                session.close();        
                return;
            }
     
     logger.info("============================================================================================================");
        // Create and copy the JM log on the corresponding directory
        try {
            // Reached only by the normal path; every cancel checkpoint returns without staging the
            // JM log.
            dataStager.dataStageJMLog(session, job);
        } catch (Exception e) {
            e.printStackTrace();
        }
     
     
        session.close();        
	
    }
    
    /**
     * Looks up the hourly price of the provider's VM class that matches the job's cores, memory
     * and disk, multiplies it by the elapsed hours, and adds the workers' accumulated cost when a
     * monitor exists. Example: 5400 s at 0.2 gives 1.5 × 0.2 = 0.3; with 0.1234 for the workers,
     * the sum 0.4234 rounds to 0.423.
     */
    public Float computeCurrentPrice(JobInstance job) throws ConnectorException {
        Float instancePrice = resManager.getVMPrice(configManager.CLOUD_PROVIDER_NAME, 
                resManager.classifyMachine(job.getVMCores(), job.getVMMemory(), 
                job.getDiskSize(), configManager.CLOUD_PROVIDER_NAME));
        
        // The float division turns elapsed seconds into fractional hours, so 90 s bills 0.025 h.
        Float price = ((float) job.getElapsedTime()/3600) * instancePrice;
        
        // Add Workers monitor processed instances if any
        if (job.getMonitor() != null) {
            Float workersCost = job.getMonitor().getResourceInfo().getAccumulatedCost();
            price += workersCost;
        }
        
        // Rounds to three decimals: 0.4236 × 1000 = 423.6, which rounds to 424 and divides back to
        // 0.424.
        return new Float((Math.round(price * 1000.0) / 1000.0));
    }
    
    /**
     * This method generates a Paraver trace of the application.
     *
     * @throws Exception
     */
    private void genParaverTrace()
            throws Exception {

        // The glob stays outside the quotes so the remote shell expands it, while the executable
        // name is quoted as one word. Each of the prv, pcf and row files is moved to the user's
        // home, named as the executable plus its extension.
        String command_mv_prv = "mv " + configManager.COMPSs_WDIR + "/"
                + shellQuote(job.getExecutable()) + "/" + "*.prv" + " /home/"
                + configManager.CLOUD_VM_USER + "/" + shellQuote(job.getExecutable() + ".prv");

        String command_mv_pcf = "mv " + configManager.COMPSs_WDIR + "/"
                + shellQuote(job.getExecutable()) + "/" + "*.pcf" + " /home/"
                + configManager.CLOUD_VM_USER + "/" + shellQuote(job.getExecutable() + ".pcf");

        String command_mv_row = "mv " + configManager.COMPSs_WDIR + "/"
                + shellQuote(job.getExecutable()) + "/" + "*.row" + " /home/"
                + configManager.CLOUD_VM_USER + "/" + shellQuote(job.getExecutable() + ".row");

        logger.debug("Renaming Paraver trace (prv) -> " + command_mv_prv);
        logger.debug("Renaming Paraver trace (pcf) -> " + command_mv_pcf);
        logger.debug("Renaming Paraver trace (row) -> " + command_mv_row);

        // Execute commands for rename files
        try {
            // The three moves run in order; the first failure stops the rest and is rethrown with
            // only its message.
            SSHExecutor executor = new SSHExecutor();
            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command_mv_prv);

            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command_mv_pcf);

            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command_mv_row);

        } catch (Exception e) {
            throw new Exception(
                    "Failed on renaming trace files of " + job.getJobName()
                    + ". Error: " + e.getMessage());
        }
    }
    
    
    private void convertDotGraphToPDF()
            throws Exception {

        // The configured conversion command gets the executable-named .dot file in the user's home
        // as its last argument.
        String command = configManager.COMPSs_GRAPHTOPDFCMD + " /home/"
                + configManager.CLOUD_VM_USER + "/"
                + shellQuote(job.getExecutable() + ".dot");
     
        logger.debug("Generating graph DOT to PDF conversion -> " + command);

        // Execute command for the graph conversion
        try {
            SSHExecutor executor = new SSHExecutor();
            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command);

        } catch (Exception e) {
            logger.error("Failed on convert " + job.getJobName()
                    + " application graph to PDF with error: " + e.getMessage());

            throw new Exception(
                    "Failed on convert " + job.getJobName()
                    + " application graph to PDF with error: " + e.getMessage());
        }
    }
    

    /**
     * This method removes the job tmp dir from the shared directory.
     *
     * @param session
     * @param job
     * @throws Exception
     */
    private void cleanJobFiles(Session session, JobInstance job)
            throws Exception {

        // Change tmpdir permissions to allow remove all files
        changeTmpDirPerms(job);

        // The chmod above runs outside the try, so its failure propagates to the caller, while any
        // failure opening or removing the directory below is dropped. The URL points at the job's
        // tmp dir under WORKINGDIR_PATH on the master, reached as CLOUD_VM_USER.
        String URL = "file://"
                + configManager.CLOUD_VM_USER
                + "@" + job.getHostName()
                + configManager.WORKINGDIR_PATH + "/"
                + job.getTmpDir();

        logger.debug("Cleaning shared directory -> " + URL);

        try {
            Directory dir = FileFactory.createDirectory(session,
                    URLFactory.createURL(URL),
                    Flags.RECURSIVE.getValue());
            try {
                // Removal is recursive, and the directory handle is closed even if removal throws.
                dir.remove(Flags.RECURSIVE.getValue());
            } finally {
                dir.close();
            }
        } catch (Exception e) {
            // Failures on removing the directory are ignored
        }
    }

    /**
     * This method removes temp files.
     *
     * @param job
     *
     */
    private void cleanUp(JobInstance job) throws Exception {
        // Deletes this job's monitor, project and resources XML files from TEMP_DIR; absent files
        // are skipped and the result of delete() is not checked.
        try {

            File mon = new File(configManager.TEMP_DIR + "/" + "monitor_"
                    + job.getId() + ".xml");
            File proj = new File(configManager.TEMP_DIR + "/" + "project_"
                    + job.getId() + ".xml");
            File res = new File(configManager.TEMP_DIR + "/" + "resources_"
                    + job.getId() + ".xml");

            // Delete if exists
            if (mon.exists()) {
                mon.delete();
            }

            if (proj.exists()) {
                proj.delete();
            }

            if (res.exists()) {
                res.delete();
            }
        } catch (Exception e) {
            logger.error("Failed on cleaning up files of job: "
                    + job.getJobName());
            throw new Exception("Failed on cleaning up files of job: "
                    + job.getJobName());
        }

    }

    /**
     * Job log files are not used, so there is nothing to remove.
     *
     * @param job *
     */
    private void cleanJobLog(JobInstance job) throws Exception {
    }

    /**
     * This method creates a tmp dir under the NFS shared directory to contain
     * temp files for each job.
     */
    private void createTmpSharedDir(JobInstance job) throws Exception {

        // mkdir -p succeeds when the directory already exists and creates missing parents; the
        // chmod that follows uses the same path.
        String command = "mkdir -p " + configManager.WORKINGDIR_PATH + "/"
                + shellQuote(job.getTmpDir());

        // Execute commands for create paths
        try {
            SSHExecutor executor = new SSHExecutor();
            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command);

            changeTmpDirPerms(job);
        } catch (Exception e) {
            logger.error("Failed on creating a tmp dir of job "
                    + job.getJobName() + " on shared disk: " + e.getMessage());
            throw new Exception("Failed on creating a tmp dir of job "
                    + job.getJobName() + " on shared disk: " + e.getMessage());
        }
    }

    private void changeTmpDirPerms(JobInstance job) throws Exception {

        // Applies the configured mode recursively to the tmp dir and everything under it; a
        // failure is logged and rethrown with its message.
        String command = "chmod -R "
                + configManager.WORKINGDIR_TMPDIR_PERMS + " "
                + configManager.WORKINGDIR_PATH + "/"
                + shellQuote(job.getTmpDir());

        // Execute commands for change perms
        try {
            SSHExecutor executor = new SSHExecutor();
            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command);
        } catch (Exception e) {
            logger.error("Failed on changing permissions on a tmp dir of job "
                    + job.getJobName() + " with error: " + e.getMessage());
            throw new Exception(
                    "Failed on changing permissions on a tmp dir of job "
                    + job.getJobName() + " with error: " + e.getMessage());
        }
    }

    /**
     * This method checks if the running job was completed without any
     * COMPSs/Job errors.
     *
     * @param job
     * @return boolean
     */
    private boolean checkNonFailedJob(JobInstance job) throws Exception {
        // The job counts as OK only if the command returns and its output lacks the tag; a thrown
        // exception is rewrapped and, in processRequests, fails the job.
        boolean finishedOk = false;

        String errorTag = configManager.COMPSs_EXEC_ERROR_TAG;

        // grep prints only the matching lines, so output that contains the tag means the log
        // recorded an error.
        String command = "grep " + errorTag + " "
                + configManager.COMPSs_LOG;

        // Check log file for errors
        try {
            SSHExecutor executor = new SSHExecutor();

            String message = executor.execCommand(job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command);

            // Example: with tag "ERROR", output "[ERROR] task 3 failed" keeps finishedOk false,
            // while empty output sets it true.
            if (!message.contains(errorTag)) {
                finishedOk = true;
            }

        } catch (Exception e) {
            throw new Exception("Errors on job: " + e.getMessage());
        }

        return finishedOk;
    }

    /**
     * This method creates & compresses all COMPSs jobs logs.
     *
     * @param job
     * @throws Exception
     */
    private void packJobsLogs(JobInstance job) throws Exception {

        // -C switches into the executable's working directory first, so the archive holds the
        // jobs-log directory by its relative name; the archive goes to the user's home as the
        // jobs-log name plus .tar.gz.
        String command = "tar czf /home/" + configManager.CLOUD_VM_USER + "/"
                + configManager.COMPSs_JOBSLOG
                + ".tar.gz -C "
                + configManager.COMPSs_WDIR + "/" + shellQuote(job.getExecutable()) + "/ "
                + configManager.COMPSs_JOBSLOG + "/";

        logger.debug("Packing jobs log -> " + command);

        // Execute commands for create a "jobs logs" tar.gz file
        try {
            SSHExecutor executor = new SSHExecutor();
            executor.execCommand(
                    job.getHostName(),
                    configManager.CLOUD_VM_USER,
                    command);

        } catch (Exception e) {
            logger.error("Failed on changing packing & compressing jobs logs of job "
                    + job.getJobName() + " with error: " + e.getMessage());
            throw new Exception(
                    "Failed on changing packing & compressing jobs logs of job "
                    + job.getJobName() + " with error: " + e.getMessage());
        }
    }

    /**
     * This method performs the compress for all output data specified as zipped
     * in the JSDL description. It also updates the data staging description for
     * the corresponding of the file to stage out.
     *
     * @param job
     * @throws Exception
     */
    private JobInstance zipNeededOutputs(JobInstance job) throws Exception {

        JobDefinitionType jsdl = job.getJsdl();

        // Check Staging fields for zipped outputs
        for (DataStagingType data : jsdl.getJobDescription().getDataStaging()) {
            String command = "";
            // parseBoolean yields false for a missing attribute and ignores case, so only "true"
            // in any case enables zipping; entries without a target are skipped.
            if (Boolean.parseBoolean(
                    data.getOtherAttributes().get(new QName("Zipped")))
                    && data.getTarget() != null) {

                String fileName = data.getFileName();
                String oldFileName = fileName;
                String uri = data.getTarget().getURI();

                // A name containing a slash loses its last character and is appended to the target
                // URI: "results/" with target U becomes "results" and U plus "results". A plain
                // name leaves the target as given, so the target must already name the file.
                if (fileName.contains("/")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                    uri = uri + fileName;
                }

                // The suffix is added to both the entry's file name and the target URI, giving
                // "results.tar.gz" and U plus "results.tar.gz".
                fileName = fileName + ".tar.gz";
                uri = uri + ".tar.gz";
                data.setFileName(fileName);

                // Set target uri of the file to stage out
                SourceTargetType target = new SourceTargetType();
                target.setURI(uri);
                data.setTarget(target);

                if (data.getSource() != null) {
                    // Set source uri of the file to stage out
                    String source = data.getSource().getURI();

                    // The source is trimmed by one character under the same rule, keyed on the
                    // original name, before the suffix is added.
                    if (oldFileName.contains("/")) {
                        source = source.substring(0, source.length() - 1);
                    }
                    source = source + ".tar.gz";

                    SourceTargetType src = new SourceTargetType();
                    src.setURI(source);
                    data.setSource(src);

                    URI sourceURI = new URI(source);
                    String srcPath = sourceURI.getPath();
                    // The source path must end with the archive's name. For example,
                    // "/h/w/a.txt.tar.gz" with "a.txt.tar.gz" gives "/h/w/", as does
                    // "/h/w/results.tar.gz" for the directory "results/".
                    srcPath = srcPath.substring(0, srcPath.lastIndexOf(fileName));

                    // The archive is written at the rewritten source path, working from inside its
                    // parent directory, and holds the original name relative to that directory.
                    command = "tar czf " + shellQuote(sourceURI.getPath())
                            + " -C " + shellQuote(srcPath) + " " + shellQuote(oldFileName);

                } else {
                    // Without a source, the archive is built and written inside the executable's
                    // COMPSs working directory.
                    command = "tar czf " + configManager.COMPSs_WDIR + "/"
                            + shellQuote(job.getExecutable()) + "/" + shellQuote(fileName) + " -C "
                            + configManager.COMPSs_WDIR + "/"
                            + shellQuote(job.getExecutable()) + "/ "
                            + shellQuote(oldFileName);
                }

                try {
                    SSHExecutor executor = new SSHExecutor();
                    executor.execCommand(
                            job.getHostName(),
                            configManager.CLOUD_VM_USER,
                            command);

                } catch (Exception e) {
                    logger.error("Failed zipping output data " + oldFileName
                            + " of " + job.getId() + " with error: "
                            + e.getMessage());
                    throw new Exception("Failed zipping output data "
                            + oldFileName + " of " + job.getId()
                            + " with error: " + e.getMessage());
                }
            }
        }

        // Sets back the same object that was modified in place above.
        job.setJsdl(jsdl);

        return job;
    }

    /**
     * Wraps a value in single quotes so the remote shell reads it as one word.
     */
    private static String shellQuote(String value) {
        // For each embedded quote, closes the quoted text, adds an escaped quote and reopens it:
        // O'Brien becomes 'O'\''Brien'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * This method composes and prints the execution command for the job.
     *
     * @param job
     * @throws Exception
     */
    private void printExecCommand(JobInstance job)
            throws Exception {

        JobDescription jd = job.getJobDescription();

        // Each part is followed by a space, so "runcompss" with the arguments "-d" and "app" logs
        // "runcompss -d app " with a trailing space; the command is only logged.
        String execCmd = jd.getAttribute("Executable") + " ";

        // Get Exec command
        String[] arguments = jd.getVectorAttribute("Arguments");

        for (int i = 0; i < arguments.length; i++) {
            execCmd = execCmd + arguments[i] + " ";
        }

        // Print exec
        logger.info("Execution command: " + execCmd);
        logger.info("");
    }

    // CallBack class to handle the job state changes
    public class CallBack implements Callback {

        /**
         * Id of the job whose status is updated; the JobInstance is fetched from the JobStore on
         * every event rather than held.
         */
        private String Id;

        public CallBack(String JobId) {
            this.Id = JobId;
        }

        /**
         * Maps SAGA state values to statuses: "JavaGAT.PRE_STAGING" becomes RUNNING_EXECUTING,
         * "DONE" becomes RUNNING_STAGE_OUT, and "FAILED" becomes FAILED. Any other value changes
         * nothing.
         */
        public boolean cb(Monitorable m, Metric metric, Context ctxt) {

            try {
                JobManager JM = JobManager.getJobManager();
                String state = metric.getAttribute("Value");
                if (state.equals("JavaGAT.PRE_STAGING")) {
                    JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.RUNNING_EXECUTING, true);
                    DBController.updateObject(Id, "status", JobInstance.Status.RUNNING_EXECUTING);

                    if (accounting) {
                        DBController.accountJobStatus(Id, JobInstance.Status.RUNNING_EXECUTING);
                    }
                }
                if (state.equals("DONE")) {
                    JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.RUNNING_STAGE_OUT, true);
                    DBController.updateObject(Id, "status", JobInstance.Status.RUNNING_STAGE_OUT);

                    if (accounting) {
                        DBController.accountJobStatus(Id, JobInstance.Status.RUNNING_STAGE_OUT);
                    }
                }
                if (state.equals("FAILED")) {
                    // The nested checks leave CANCELLED and FAILED jobs untouched, so a cancelled
                    // job is not relabelled and FAILED is not recorded twice; any other status is
                    // overwritten.
                    JobInstance.Status jobStatus = JM.getJobStore().get(Id).getJobStatus();
                    if (jobStatus != JobInstance.Status.CANCELLED) {
                        if (jobStatus != JobInstance.Status.FAILED) {

                            JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.FAILED, true);
                            DBController.updateObject(Id, "status", JobInstance.Status.FAILED);

                            if (accounting) {
                                DBController.accountJobStatus(Id, JobInstance.Status.FAILED);
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                // Any error is only logged, so nothing propagates back into the SAGA caller.
                logger.error("Callback Error -> " + e);
            }
            // Returning true keeps the callback registered for later state changes.
            return true;
        }
    }
}
