/*
 * Class setup uploads two application archives and one input file to the run's FTP folder, once.
 * Each test builds a job definition with single or compss and starts it through
 * JobManager.startJob. It then polls with waitEnd until the job has ended and freed its cores.
 * Last it checks the files left on FTP, the job's database row and, with assertVMGone, that its VM
 * was released. All database rows of the test user are removed after the class.
 */
package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalderen.pmes.client.credentials.UserPasswordCredential;
import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.ui.vm.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs submitted through JobManager.startJob run on this machine's stand-ins (stubs/prepare.sh):
 * loopback VMs answered by the local sshd, the COMPSs runtime stand-in, FTP storage on port 2121.
 * Applications, inputs and results live on the FTP server under a folder of this run.
 */
public class JobsEndToEndTest {

    /**
     * Folder and user name both carry the nanosecond suffix, so runs against the same FTP server
     * and database share no files or rows.
     */
    private static final String RUN = "e2e" + System.nanoTime();
    private static final String FTP_URL = "ftp://127.0.0.1:2121/" + RUN;
    /**
     * Used for every staged URL; the same user and password log ftp() in.
     */
    static final UserPasswordCredential CRED = new UserPasswordCredential("pmes", "pmes");
    private static final String USER = "u" + RUN;

    /** A single application: upper-cases its input into its output, then sleeps */
    static final String RUN_SH = "#!/bin/sh\n"
            + "[ -f \"$1\" ] || { echo \"no input $1\" >&2; exit 3; }\n"
            + "tr a-z A-Z < \"$1\" > \"$2\"\necho converted \"$1\"\nsleep \"${3:-0}\"\n";
    /** A COMPSs application of two tasks: counts the words of its input, reports the count */
    static final String WORDCOUNT = "#!/bin/sh\n"
            + "compss_task --in \"$1\" --out part.txt \"count(FILE_T)\" -- sh -c \"wc -w < '$1' > part.txt\"\n"
            + "compss_task --in part.txt --out \"$2\" \"report(FILE_T)\" -- sh -c \"echo words \\$(cat part.txt) > '$2'\"\n";

    @BeforeClass
    public static void uploadApplicationsAndInput() throws Exception {
        FTPClient ftp = ftp();
        // The run folder comes first (the empty suffix) so its subfolders can be made. Each job
        // writes its logs into a folder named after it. makeDirectory's result is not checked.
        for (String dir : new String[] { "", "/apps", "/in", "/out", "/logs", "/logs/single1", "/logs/single2",
                "/logs/single3", "/logs/single4", "/logs/wc1" }) {
            ftp.makeDirectory("/" + RUN + dir);
        }
        // The archive paths match the executables: single/run.sh for the single jobs, and
        // wordcount under the wc folder that compss puts on its classpath through DEPLOYPATH/wc.
        put(ftp, "/apps/single.tar.gz", tarGz("single/run.sh", RUN_SH));
        put(ftp, "/apps/wc.tar.gz", tarGz("wc/wordcount", WORDCOUNT));
        // Three lowercase words: the single job must return them upper-cased, and the word count
        // must report 3.
        put(ftp, "/in/input.txt", "hello pmes world\n".getBytes(StandardCharsets.UTF_8));
        ftp.disconnect();
    }

    @AfterClass
    public static void removeRows() {
        removeRowsOf(USER);
    }

    /** Removes the jobs, accounting records, applications and storage endpoints of a test user */
    static void removeRowsOf(String user) {
        for (JobInstance job : DBController.getJobs().values()) {
            if (user.equals(job.getUserName())) {
                DBController.removeJob(job);
            }
        }
        DBController.clearAccountJobs(user);
        DBController.removeApplication("single", user);
        DBController.removeApplication("wc", user);
        for (StorageElement storage : DBController.getStorageList(user)) {
            DBController.removeStorage(storage);
        }
    }

    @Test
    public void singleJobRunsToFinished() throws Exception {
        // No sleep and a wall clock of 5, so the job ends on its own within the limit.
        SingleJobGenerator gen = single(FTP_URL, "single1", "SHAREDPOINT/input.txt", 0, 5);
        // a stage-in to an explicit target URI lands at that URI's path on the VM
        Path copy = Paths.get("/home/pmes/" + RUN + ".txt");
        // An extra stage-in whose target is a file URI on this machine. The loopback VM writes
        // into the local file system, which is why the copy is read and deleted directly below.
        gen.createStageIn("copy.txt", new URL(FTP_URL + "/in/input.txt"), copy.toUri().toString(), CRED);
        JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, gen.getJobDefinition()));

        // The job's error message is the assertion message, so a failure shows why the job did not
        // finish.
        assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
        assertEquals("HELLO PMES WORLD\n", get("/out/single1.txt"));
        assertEquals("hello pmes world\n", new String(Files.readAllBytes(copy), StandardCharsets.UTF_8));
        Files.delete(copy);
        // The job's standard output, standard error and Manager.log are copied to its log folder;
        // run.sh prints converted on success.
        assertTrue(get("/logs/single1/single1.out").contains("converted"));
        assertNotNull(get("/logs/single1/single1.err"));
        assertTrue(get("/logs/single1/Manager.log").contains("FINISHED"));
        JobInstance stored = DBController.getJob(job.getId());
        assertEquals(JobInstance.Status.FINISHED, stored.getJobStatus());
        assertEquals(job.getHostName(), stored.getHostName());
        // The start time is positive and the finish time is not before it.
        assertTrue(stored.getFinishTime() >= stored.getStartTime() && stored.getStartTime() > 0);
        // The job registered its application with the storage it came from, port included
        assertEquals("ftp://127.0.0.1:2121", DBController.getApplication("single").getLocation());
        assertVMGone(job);
    }

    @Test
    public void failingProgramEndsFailedWithItsMessage() throws Exception {
        // The input does not exist on the VM, so run.sh stops with exit code 3 and prints no input
        // on standard error. Both must show in the error message, which is stored unchanged in the
        // database.
        JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, single(FTP_URL, "single2", "SHAREDPOINT/missing.txt", 0, 5).getJobDefinition()));

        assertEquals(JobInstance.Status.FAILED, job.getJobStatus());
        assertTrue(job.getJobErrorMsg(), job.getJobErrorMsg().contains("exit code 3"));
        assertTrue(job.getJobErrorMsg(), job.getJobErrorMsg().contains("no input"));
        assertEquals(job.getJobErrorMsg(), DBController.getJob(job.getId()).getJobErrorMsg());
        assertVMGone(job);
    }

    @Test
    public void cancelledJobEndsCancelledWithoutItsVM() throws Exception {
        JobManager jm = JobManager.getJobManager();
        // Sleeping 300 keeps the job running. The loop waits up to a minute for RUNNING_EXECUTING
        // so the cancel hits a running program, and it cancels anyway if that state never comes.
        String id = jm.startJob(USER, single(FTP_URL, "single3", "SHAREDPOINT/input.txt", 300, 5).getJobDefinition());
        JobInstance job = jm.getJobStore().get(id);
        long deadline = System.currentTimeMillis() + 60000;
        while (job.getJobStatus() != JobInstance.Status.RUNNING_EXECUTING && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        jm.terminateJob(id);
        // waitEnd also waits for the cores to come back, so the next test starts with all of them
        // free.
        waitEnd(id);

        assertEquals(JobInstance.Status.CANCELLED, job.getJobStatus());
        assertEquals(JobInstance.Status.CANCELLED, DBController.getJob(id).getJobStatus());
        assertVMGone(job);
    }

    @Test
    public void jobPastItsWallClockIsEnded() throws Exception {
        // Asked to sleep 300 under a wall clock of 1, the job is ended by the limit. It ends
        // CANCELLED, and its row holds the limit flag and a message naming the wall clock.
        JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, single(FTP_URL, "single4", "SHAREDPOINT/input.txt", 300, 1).getJobDefinition()));

        assertEquals(JobInstance.Status.CANCELLED, job.getJobStatus());
        JobInstance stored = DBController.getJob(job.getId());
        assertTrue(stored.isWallClockLimitReached());
        assertTrue(stored.getJobErrorMsg().contains("wall clock"));
    }

    @Test
    public void compssJobRunsToFinishedWithItsMonitor() throws Exception {
        // A second generator makes the zipped stage-out of the deployed wc folder, and only its
        // data staging entries are merged into the COMPSs definition.
        JobDefinitionType jsdl = compss(FTP_URL, "wc1");
        // a zipped directory output with its own source path: the deployed application
        COMPSsJobGenerator zipped = new COMPSsJobGenerator();
        zipped.createZippedStageOut("wc/", ConfigManager.getConfigManager().APP_DEPLOY_PATH + "/wc/", new URL(FTP_URL + "/out/"), CRED, false);
        zipped.generateJobDescription();
        jsdl.getJobDescription().getDataStaging().addAll(zipped.getJobDefinition().getJobDescription().getDataStaging());
        JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, jsdl));

        assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
        // The input's three words pass through the two tasks to give words 3.
        assertEquals("words 3\n", get("/out/wc1.txt"));
        assertNotNull(get("/out/wc.tar.gz"));
        // Tracing is on in compss, so the graph, the jobs archive and the .prv trace are expected
        // along with the usual logs.
        for (String log : new String[] { "wc1.out", "wc1.err", "Manager.log", "COMPSs.log", "Graph.pdf", "jobs.tar.gz", "wc1.prv" }) {
            assertNotNull(log, get("/logs/wc1/" + log));
        }
        // WORDCOUNT calls compss_task twice, so the monitor counts 2 tasks, and its first core
        // signature is that of the counting task.
        assertEquals(2, (int) job.getMonitor().getTasksInfo().getApplication().get(0).getTotalCount());
        assertEquals("count(FILE_T)", job.getMonitor().getCoresInfo().getCore().get(0).getSignature());
        assertNotNull(DBController.getJob(job.getId()).getMonitor());
        assertNotNull(job.getPrice());
        assertVMGone(job);
    }

    /** A COMPSs job of WORDCOUNT on base/apps/wc.tar.gz and base/in/input.txt, the count to base/out/name.txt */
    static JobDefinitionType compss(String base, String name) throws Exception {
        COMPSsJobGenerator gen = new COMPSsJobGenerator();
        gen.createJobIdentification(name, "e2e COMPSs job");
        gen.createApplication(new URL(base + "/apps/wc.tar.gz"), CRED);
        gen.setExecutable("wordcount");
        gen.setLanguage(COMPSsJobGenerator.Language.C);
        // The wc archive unpacks to a wc folder, reached through the DEPLOYPATH placeholder.
        gen.setClasspath("DEPLOYPATH/wc");
        gen.setMaxVMs(0);
        gen.setWallClockTime(5);
        // SHAREDPOINT/input.txt is where the stage-in named input.txt lands, and count.txt is the
        // output that the stage-out below sends to base/out/name.txt.
        gen.createArgument("SHAREDPOINT/input.txt");
        gen.createArgument("count.txt");
        gen.createStageIn("input.txt", new URL(base + "/in/input.txt"), CRED);
        gen.createStageOut("count.txt", new URL(base + "/out/" + name + ".txt"), CRED, false);
        gen.setTracing();
        gen.createLogs(new URL(base + "/logs/" + name + "/"), CRED);
        gen.generateJobDescription();
        return gen.getJobDefinition();
    }

    /** A single job of RUN_SH on base/apps/single.tar.gz and base/in/input.txt, its result to base/out/name.txt */
    static SingleJobGenerator single(String base, String name, String input, int sleep, int wall) throws Exception {
        SingleJobGenerator gen = new SingleJobGenerator();
        gen.createApplication(new URL(base + "/apps/single.tar.gz"), CRED);
        gen.createJobIdentification(name, "e2e single job");
        gen.setExecutable("single/run.sh");
        gen.setWallClockTime(wall);
        // The arguments of run.sh in order: input, output file result.txt, then the seconds to
        // sleep.
        gen.createArgument(input);
        gen.createArgument("result.txt");
        gen.createArgument(Integer.toString(sleep));
        gen.createStageIn("input.txt", new URL(base + "/in/input.txt"), CRED);
        gen.createStageOut("result.txt", new URL(base + "/out/" + name + ".txt"), CRED, false);
        gen.createLogs(new URL(base + "/logs/" + name + "/"), CRED);
        gen.generateJobDescription();
        return gen;
    }

    /**
     * Waits (at most 3 minutes) until the job has ended and its execution thread let go of it,
     * which gives its cores back (the tests run one job at a time).
     */
    static JobInstance waitEnd(String id) throws InterruptedException {
        JobManager jm = JobManager.getJobManager();
        JobInstance job = jm.getJobStore().get(id);
        // Polls every half second for up to three minutes; on timeout, fail reports the last
        // status seen.
        long deadline = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < deadline) {
            boolean ended = EnumSet.of(JobInstance.Status.FINISHED, JobInstance.Status.FAILED, JobInstance.Status.CANCELLED)
                    .contains(job.getJobStatus());
            if (ended && jm.getResourceManager().getAvailCores().equals(jm.getResourceManager().getTotalCores())) {
                return job;
            }
            Thread.sleep(500);
        }
        fail("job " + id + " still " + job.getJobStatus());
        return job;
    }

    static void assertVMGone(JobInstance job) throws Exception {
        // A host name shows a VM was given. The resource manager must now list no VM for the job,
        // and an SSH command to that host must fail with ConnectorException.
        assertNotNull(job.getHostName());
        assertTrue(JobManager.getJobManager().getResourceManager().getVMs(job).isEmpty());
        try {
            new SSHExecutor().execCommand(job.getHostName(), "pmes", "true");
            fail("VM " + job.getHostName() + " still answers");
        } catch (ConnectorException expected) {
            // the VM is gone
        }
    }

    private static FTPClient ftp() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2121);
        ftp.login("pmes", "pmes");
        // Passive mode for the data connections and binary type, so archives are transferred byte
        // for byte.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    private static void put(FTPClient ftp, String path, byte[] data) throws IOException {
        // storeFile reports failure by returning false, which fails the test with the path as its
        // message.
        assertTrue(path, ftp.storeFile("/" + RUN + path, new ByteArrayInputStream(data)));
    }

    /** Content of a file of this run on the FTP server, null if there is none */
    private static String get(String path) throws IOException {
        FTPClient ftp = ftp();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call opens its own connection; retrieveFile returning false, as for a missing file,
        // gives null.
        boolean ok = ftp.retrieveFile("/" + RUN + path, out);
        ftp.disconnect();
        return ok ? out.toString("UTF-8") : null;
    }

    /** A tar.gz holding one executable file, made with tar */
    static byte[] tarGz(String name, String content) throws Exception {
        Path dir = Files.createTempDirectory("app");
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        // Executable for every user, so the script keeps a runnable mode inside the archive.
        file.toFile().setExecutable(true, false);
        Path tgz = dir.resolve("app.tar.gz");
        // -C with the relative name keeps paths like single/run.sh inside the archive. tar's
        // output goes to the test's console, and a non-zero exit fails the test.
        Process tar = new ProcessBuilder("tar", "czf", tgz.toString(), "-C", dir.toString(), name).inheritIO().start();
        assertEquals(0, tar.waitFor());
        return Files.readAllBytes(tgz);
    }
}
