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
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.SourceTargetType;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;
import org.ogf.saga.job.JobService;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.monitoring.Metric;
import org.ogf.saga.monitoring.Monitorable;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URLFactory;

/**
 * Runs a single (plain) job end to end: takes a VM (from the static pool when one fits, else a new
 * one), stages in, runs the program over SSH in the job's directory of the shared working dir,
 * stages out, and records status and times in the database. The dispatcher is notified at the end
 * whatever the outcome.
 */
public class SingleExecutionThread extends Thread implements ExecutionThread {

    /** Number of lines of the program's standard error kept in the error message of a failed job */
    private static final int ERROR_LINES = 5;

    private boolean accounting = false;
    private ConfigManager configManager = null;

    private JobDispatcher jobDispatcher = null;

    private Logger logger = null;

    // Job data
    private JobInstance job;
    private volatile boolean cancelSignal = false;
    private boolean staticVM = false;
    private volatile Job sagaJob = null;
    private volatile boolean isRunning = true;

    private FilesUpdaterThread filesUpdaterThread = null;
    private ResourceManager resManager = null;
    private ResourceBroker resBroker = null;
    private JobDataStager dataStager = null;

    /**
     * job is assigned last. If any earlier step throws, the exception is only printed and the
     * fields not yet set stay null.
     */
    public SingleExecutionThread(String name, JobInstance j) {
        super(name);
        try {
            this.logger = j.getLogger();
            this.configManager = ConfigManager.getConfigManager();
            this.accounting = configManager.ACCOUNTING && j.isAccountingEnabled();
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
        // processRequests handles its own failures, so the dispatcher is notified on every path
        processRequests(job);

        try {
            jobDispatcher.notifyEndJob(job.getId());
        } catch (Exception e) {
            logger.error("Error notifying job " + job.getId() + " end.");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the job. Before the program runs only the flag is raised, and the thread acts on it
     * at its next check; while it runs, the remote program is cancelled too.
     */
    public void cancel() throws Exception {
        cancelSignal = true;
        try {
            if (sagaJob != null) {
                logger.debug("Job " + job.getId() + " running, cancelling it.");
                sagaJob.cancel();
            }
        } catch (Exception e) {
            // the program may have ended meanwhile
            logger.debug("Cancelling job " + job.getId() + ": " + e);
        }
    }

    private void processRequests(JobInstance job) {

        WallClockThread wallClockThread = new WallClockThread(
                "PMES Single Job WallClockTime control thread.", job);

        filesUpdaterThread = new FilesUpdaterThread(
                "PMES Job Files Updater thread.", job);

        Session session = null;
        try {
            session = SessionFactory.createSession(false);
            Context sshContext = ContextFactory.createContext("ssh");
            session.addContext(sshContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelled before anything started: only the status and finish time are recorded
        if (cancelSignal) {
            logger.info("Cancelling job " + job.getJobName() + " at: " + Calendar.getInstance().getTime());
            setStatus(JobInstance.Status.CANCELLED);
            saveFinishTimes(false);
            session.close();
            return;
        }

        try {
            // Save start date
            job.setStartTime(System.currentTimeMillis());
            DBController.updateLong(job.getId(), "starttime", job.getStartTime());
            Date startingDate = Calendar.getInstance().getTime();
            job.setStartingDate(startingDate);
            DBController.updateText(job.getId(), "startdate", startingDate.toString());

            if (accounting) {
                DBController.accountJobStartDate(job);
            }

            logger.info("Starting job: " + job.getJobName() + " at: " + startingDate);

            wallClockThread.start();

            // ====================================================================
            // 1) Get the VM that runs the job
            // ====================================================================
            String IP = null;
            if (resManager.isPoolStarted() && resManager.getNumberOfFreeResourcesForJob(job) > 0) {
                logger.info("Retrieving a VM from " + resManager.getNumberOfFreeResourcesForJob(job)
                        + " static VMs available for the job.");
                IP = resManager.getResource(session, job, logger);
                staticVM = IP != null;
            }
            if (IP == null) {
                logger.info("Creating VM with " + job.getDiskSize() + " GB of disk...");
                IP = resBroker.createVM(session, "pmes" + job.getId(), job.getJobName(), job.getUserName(),
                        job.getExecutable(), job.getAppName(), job.getJobNeeds().getMasterInstanceType(),
                        job.getVMArch(), job.getVMImage(), logger);
            }

            // Stored first: the failure path below cleans and releases the VM of a job with a host
            job.setHostName(IP);
            DBController.updateText(job.getId(), "hostname", IP);

            if (cancelSignal) {
                endCancelled(session, wallClockThread, false);
                return;
            }

            // ====================================================================
            // 2) Stage in to the job's directory
            // ====================================================================
            createJobDir(job);

            setStatus(JobInstance.Status.RUNNING_STAGE_IN);
            dataStager.dataStage(session, job, "in", false);

            if (cancelSignal) {
                endCancelled(session, wallClockThread, false);
                return;
            }

            // ====================================================================
            // 3) Run the program on the VM over SSH
            // ====================================================================
            JobService js = JobFactory.createJobService(URLFactory.createURL(
                    "commandlinessh://" + configManager.CLOUD_VM_USER + "@" + job.getHostName()));
            JobDescription jd = job.getJobDescription();
            Job jobS = js.createJob(jd);
            printExecCommand(jd);

            // Callbacks are registered before run() so that no state change is missed
            jobS.addCallback(Job.JOB_STATE, new CallBack(job.getId()));
            sagaJob = jobS;

            // run() and waitFor() block, so they run on their own thread; this one polls the
            // cancel flag every JOB_RUNNING_CHECK_PERIOD milliseconds
            ExecutorService execService = Executors.newSingleThreadExecutor();
            execService.execute(new Runnable() {
                public void run() {
                    try {
                        sagaJob.run();
                        filesUpdaterThread.start();
                        sagaJob.waitFor();
                    } catch (Exception e) {
                        logger.error("Error running job " + SingleExecutionThread.this.job.getId() + ": " + e);
                    } finally {
                        filesUpdaterThread.stop_thread();
                        isRunning = false;
                    }
                }
            });

            while (isRunning && !cancelSignal) {
                Thread.sleep(configManager.JOB_RUNNING_CHECK_PERIOD);
            }
            execService.shutdown();

            if (cancelSignal) {
                endCancelled(session, wallClockThread, true);
                return;
            }

            // ====================================================================
            // 4) Outcome, stage out, release the VM
            // ====================================================================
            String errorMsg = checkNonFailedJob();

            job = zipNeededOutputs(job);
            dataStager.dataStage(session, job, "out", false);

            // Marked FAILED only after stage-out, so a failed run still gets its outputs and logs
            if (errorMsg != null) {
                if (job.getJobStatus() != JobInstance.Status.FAILED) {
                    setStatus(JobInstance.Status.FAILED);
                }
                job.setJobErrorMsg(errorMsg);
                DBController.updateText(job.getId(), "errormsg", errorMsg);
                logger.error("Error Message: " + errorMsg);
            }

            // FINISHED only if no earlier step (the stagers included) set CANCELLED or FAILED
            JobInstance.Status jobStatus = job.getJobStatus();
            if (jobStatus != JobInstance.Status.CANCELLED && jobStatus != JobInstance.Status.FAILED) {
                setStatus(JobInstance.Status.FINISHED);
            }

            wallClockThread.stop_thread();
            saveFinishTimes(true);

            job.setPrice(computeCurrentPrice(job));
            if (accounting) {
                DBController.accountJobFinishDate(job);
                DBController.accountJobDuration(job);
                DBController.accountJobPrice(job);
            }

            logger.info(" ");
            logger.info("Cleaning up application files... ");
            cleanJobFiles(job);
            releaseVM();

            Long elapsedTime = job.getElapsedTime();
            logger.info("Job: " + job.getJobName() + " finished in " + String.format("%d:%02d:%02d",
                    elapsedTime / 3600, (elapsedTime % 3600) / 60, (elapsedTime % 60))
                    + " at: " + Calendar.getInstance().getTime());

        } catch (Throwable e) {
            wallClockThread.stop_thread();

            String errorMsg = "" + e;
            setStatus(JobInstance.Status.FAILED);
            job.setJobErrorMsg(errorMsg);
            DBController.updateText(job.getId(), "errormsg", errorMsg);
            e.printStackTrace();
            logger.error("Error Message: " + errorMsg);

            saveFinishTimes(true);

            if (job.getHostName() != null) {
                try {
                    cleanJobFiles(job);
                } catch (Exception e1) {
                    logger.error(e1.getMessage());
                }
                try {
                    releaseVM();
                } catch (Exception e1) {
                    logger.error("Error on stopping VM of job " + job.getJobName() + " with message " + e1.getMessage());
                }
            }
            try {
                dataStager.dataStageJMLog(session, job);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            session.close();
            return;
        }

        logger.info("============================================================================================================");
        // Stage out the job manager log, complete now
        try {
            dataStager.dataStageJMLog(session, job);
        } catch (Exception e) {
            e.printStackTrace();
        }
        session.close();
    }

    /**
     * Ends a cancelled job: outputs produced so far and logs are staged out when the program ran,
     * then the job's files are removed and its VM released.
     */
    private void endCancelled(Session session, WallClockThread wallClockThread, boolean ran) throws Exception {
        logger.info("Cancelling job " + job.getJobName() + " at: " + Calendar.getInstance().getTime());
        setStatus(JobInstance.Status.CANCELLED);

        if (job.isWallClockLimitReached()) {
            logger.info("Job " + job.getJobName() + " wall clock time limit of "
                    + job.getWallClockLimit() + " minutes reached.");
        }
        wallClockThread.stop_thread();
        filesUpdaterThread.stop_thread();

        if (ran) {
            try {
                dataStager.dataStage(session, job, "out", false);
            } catch (Exception e) {
                logger.error("Error staging out outputs of cancelled job " + job.getId() + ": " + e);
            }
        }
        saveFinishTimes(true);

        logger.info("Cleaning up application files... ");
        cleanJobFiles(job);
        releaseVM();

        dataStager.dataStageJMLog(session, job);
        session.close();
    }

    /**
     * Gives the VM back: a static VM returns to the pool (cleaned), a VM created for the job is
     * terminated.
     */
    private void releaseVM() throws Exception {
        if (staticVM) {
            logger.info("Releasing job " + job.getId() + " VM");
            resManager.releaseResource(job.getHostName());
        } else {
            logger.info("Shutting down job " + job.getId() + " VM");
        }
        resBroker.terminateVMs(job);
    }

    private void setStatus(JobInstance.Status status) {
        job.setJobStatus(status, true);
        DBController.updateObject(job.getId(), "status", status);
        if (accounting) {
            DBController.accountJobStatus(job.getId(), status);
        }
    }

    private void saveFinishTimes(boolean elapsed) {
        job.setFinishTime(System.currentTimeMillis());
        DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
        job.setFinishDate(Calendar.getInstance().getTime());
        DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
        if (elapsed) {
            job.calcElapsedTime();
            DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
        }
    }

    /**
     * The outcome of the program: null when it exited with 0, else the error message, with its
     * exit code and the last lines of its standard error.
     */
    private String checkNonFailedJob() throws Exception {
        // Thread.State would shadow an imported State here
        org.ogf.saga.task.State state = sagaJob.getState();
        if (state == org.ogf.saga.task.State.DONE) {
            return null;
        }
        String exitCode = null;
        try {
            exitCode = sagaJob.getAttribute(Job.EXITCODE);
        } catch (Exception e) {
            // not known when the program could not be started
        }
        String errorMsg = "Job " + job.getJobName() + " finished with errors"
                + (exitCode != null ? " (exit code " + exitCode + ")" : "");
        try {
            sagaJob.rethrow();
        } catch (Exception e) {
            errorMsg = errorMsg + ": " + e.getMessage();
        }
        File err = new File(job.getSysLogPath(".err"));
        if (err.exists()) {
            List<String> lines = Files.readAllLines(err.toPath(), StandardCharsets.UTF_8);
            StringBuilder tail = new StringBuilder();
            for (String line : lines.subList(Math.max(0, lines.size() - ERROR_LINES), lines.size())) {
                if (!line.trim().isEmpty()) {
                    tail.append(tail.length() > 0 ? " | " : "").append(line.trim());
                }
            }
            if (tail.length() > 0) {
                errorMsg = errorMsg + ": " + tail;
            }
        }
        return errorMsg;
    }

    /**
     * The price of the job's VM for the time it ran: its hourly price times the elapsed hours,
     * rounded to 3 decimals.
     */
    private Float computeCurrentPrice(JobInstance job) {
        try {
            Float instancePrice = resManager.getVMPrice(configManager.CLOUD_PROVIDER_NAME,
                    job.getJobNeeds().getMasterInstanceType());
            Float price = ((float) job.getElapsedTime() / 3600) * instancePrice;
            return new Float(Math.round(price * 1000.0) / 1000.0);
        } catch (Exception e) {
            logger.error("Error computing the price of job " + job.getId() + ": " + e);
            return 0f;
        }
    }

    /**
     * Creates the job's directory in the shared working dir, where inputs are staged and the
     * program runs.
     */
    private void createJobDir(JobInstance job) throws Exception {
        String dir = configManager.WORKINGDIR_PATH + "/" + shellQuote(job.getTmpDir());
        String command = "mkdir -p " + dir + " && chmod -R " + configManager.WORKINGDIR_TMPDIR_PERMS + " " + dir;
        try {
            new SSHExecutor().execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
        } catch (Exception e) {
            throw new Exception("Failed on creating the directory of job " + job.getJobName()
                    + " on the shared disk: " + e.getMessage());
        }
    }

    /**
     * Removes the job's directory from the shared working dir. Failures are only logged.
     */
    private void cleanJobFiles(JobInstance job) {
        String command = "rm -rf " + configManager.WORKINGDIR_PATH + "/" + shellQuote(job.getTmpDir());
        logger.debug("Cleaning job directory -> " + command);
        try {
            new SSHExecutor().execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
        } catch (Exception e) {
            logger.error("Failed cleaning the directory of job " + job.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Compresses the outputs marked Zipped in the JSDL and points their stage-outs at the
     * archives (name.tar.gz, made next to the output).
     */
    private JobInstance zipNeededOutputs(JobInstance job) throws Exception {
        JobDefinitionType jsdl = job.getJsdl();

        for (DataStagingType data : jsdl.getJobDescription().getDataStaging()) {
            if (!Boolean.parseBoolean(data.getOtherAttributes().get(new QName("Zipped"))) || data.getTarget() == null) {
                continue;
            }
            String fileName = data.getFileName();
            String oldFileName = fileName;
            String uri = data.getTarget().getURI();

            // A directory name ends with "/": the archive is named after the directory
            if (fileName.endsWith("/")) {
                fileName = fileName.substring(0, fileName.length() - 1);
                oldFileName = fileName;
                uri = uri + fileName;
            }
            fileName = fileName + ".tar.gz";
            uri = uri + ".tar.gz";
            data.setFileName(fileName);
            SourceTargetType target = new SourceTargetType();
            target.setURI(uri);
            data.setTarget(target);

            String dir;
            if (data.getSource() != null) {
                // Explicit source path: the archive is made beside it
                String source = data.getSource().getURI();
                if (source.endsWith("/")) {
                    source = source.substring(0, source.length() - 1);
                }
                String srcPath = new URI(source).getPath();
                dir = srcPath.substring(0, srcPath.lastIndexOf('/') + 1);
                SourceTargetType src = new SourceTargetType();
                src.setURI(source + ".tar.gz");
                data.setSource(src);
            } else {
                dir = job.getWorkingDir() + "/";
            }
            String command = "tar czf " + shellQuote(dir + fileName) + " -C " + shellQuote(dir) + " " + shellQuote(oldFileName);
            try {
                new SSHExecutor().execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
            } catch (Exception e) {
                throw new Exception("Failed zipping output data " + oldFileName + " of " + job.getId()
                        + " with error: " + e.getMessage());
            }
        }
        job.setJsdl(jsdl);
        return job;
    }

    private void printExecCommand(JobDescription jd) throws Exception {
        StringBuilder execCmd = new StringBuilder(jd.getAttribute(JobDescription.EXECUTABLE));
        for (String arg : jd.getVectorAttribute(JobDescription.ARGUMENTS)) {
            execCmd.append(" ").append(arg);
        }
        logger.info("Execution command: " + execCmd + " (in " + jd.getAttribute(JobDescription.WORKINGDIRECTORY) + ")");
        logger.info("");
    }

    /**
     * Wraps a value in single quotes so the remote shell reads it as one word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // CallBack class to handle the job state changes
    private class CallBack implements Callback {

        private String Id;

        public CallBack(String JobId) {
            this.Id = JobId;
        }

        public boolean cb(Monitorable m, Metric metric, Context ctxt) {
            try {
                String state = metric.getAttribute("Value");
                JobInstance.Status current = job.getJobStatus();
                if (current == JobInstance.Status.CANCELLED || current == JobInstance.Status.FAILED) {
                    return true;
                }
                if (state.equals(org.ogf.saga.task.State.RUNNING.name())) {
                    setStatus(JobInstance.Status.RUNNING_EXECUTING);
                }
                // The outputs are staged out by the execution thread once the program ended
                if (state.equals(org.ogf.saga.task.State.DONE.name()) || state.equals(org.ogf.saga.task.State.FAILED.name())) {
                    setStatus(JobInstance.Status.RUNNING_STAGE_OUT);
                }
            } catch (Throwable e) {
                logger.error("Callback Error on job " + Id + " -> " + e);
            }
            return true;
        }
    }
}
