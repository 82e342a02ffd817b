/*
 * Runs single and COMPSs jobs that stage their application, input, output and logs over CDMI http
 * and over gcubestorage. Results are checked by reading the local folders each storage keeps its
 * files in. A per-run tag names the user, both base URLs and both folders, and teardown deletes
 * the rows and folders of that tag. runBoth submits one single job and then one COMPSs job through
 * the given base and checks the outputs, logs and task count. A third test adds a stage-in of a
 * file that was never stored and expects the job to fail with the stager's message.
 */
package com.zalderen.pmes.jobmanager;

import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.compss;
import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.single;
import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.waitEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs staging their application, input, output and logs over http (CDMIDataStager, to the CDMI
 * server stand-in on 127.0.0.1:8091 that stores in /srv/pmes/cdmi) and over gcubestorage
 * (GStorageDataStager, storageclient.jar over /srv/pmes/gcube), submitted through JobManager.startJob.
 */
public class StagersEndToEndTest {

    private static final String RUN = "st" + System.nanoTime();
    private static final String USER = "u" + RUN;
    /**
     * A CDMI path RUN/x is served from CDMI_DIR/x, so the tests write and read the files there.
     */
    private static final String CDMI = "http://127.0.0.1:8091/" + RUN;
    /** The storage path of gcubestorage://RUN/x is /RUN/x */
    private static final String GCUBE = "gcubestorage://" + RUN;
    private static final Path CDMI_DIR = Paths.get("/srv/pmes/cdmi", RUN);
    private static final Path GCUBE_DIR = Paths.get("/srv/pmes/gcube", RUN);

    @BeforeClass
    public static void storeApplicationsAndInput() throws Exception {
        for (Path dir : new Path[] { CDMI_DIR, GCUBE_DIR }) {
            write(dir.resolve("apps/single.tar.gz"), JobsEndToEndTest.tarGz("single/run.sh", JobsEndToEndTest.RUN_SH));
            write(dir.resolve("apps/wc.tar.gz"), JobsEndToEndTest.tarGz("wc/wordcount", JobsEndToEndTest.WORDCOUNT));
            // Three words, so the COMPSs word count gives "words 3" and the single job turns the
            // text into "HELLO PMES WORLD".
            write(dir.resolve("in/input.txt"), "hello pmes world\n".getBytes(StandardCharsets.UTF_8));
            // the VM user stores outputs and logs below it
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        }
    }

    @AfterClass
    public static void removeRowsAndFiles() throws Exception {
        // Rows go first, then the folders of both storages.
        JobsEndToEndTest.removeRowsOf(USER);
        FileUtils.deleteDirectory(CDMI_DIR.toFile());
        FileUtils.deleteDirectory(GCUBE_DIR.toFile());
    }

    @Test
    public void singleAndCOMPSsJobsStageOverCDMI() throws Exception {
        runBoth(CDMI, CDMI_DIR, "cdmi");
    }

    @Test
    public void singleAndCOMPSsJobsStageOverGcubeStorage() throws Exception {
        runBoth(GCUBE, GCUBE_DIR, "gcube");
    }

    @Test
    public void missingStageInEndsFailedWithTheStagersMessage() throws Exception {
        SingleJobGenerator gen = single(CDMI, "cdmimiss", "SHAREDPOINT/input.txt", 0, 5);
        // No file absent.txt is ever written, so this stage-in must fail.
        gen.createStageIn("absent.txt", new URL(CDMI + "/in/absent.txt"), JobsEndToEndTest.CRED);

        JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, gen.getJobDefinition()));

        assertEquals(JobInstance.Status.FAILED, job.getJobStatus());
        // The message names both the file and the job that failed.
        assertTrue(job.getJobErrorMsg(), job.getJobErrorMsg().contains("Failed staging absent.txt of job: cdmimiss"));
        // The database holds the same error message as the job in memory.
        assertEquals(job.getJobErrorMsg(), DBController.getJob(job.getId()).getJobErrorMsg());
        // Even a failed job stages its Manager.log out, and the log records the failure.
        assertTrue(read(CDMI_DIR, "logs/cdmimiss/Manager.log").contains("FAILED"));
        // The VM is removed on failure too.
        JobsEndToEndTest.assertVMGone(job);
    }

    /** A single job, then a COMPSs job, staging through the storage at base (stored in dir) */
    private static void runBoth(String base, Path dir, String prefix) throws Exception {
        JobManager jm = JobManager.getJobManager();
        // The job name also names its output, out/<name>.txt, and its log folder, logs/<name>/.
        String name = prefix + "single";
        JobInstance job = waitEnd(jm.startJob(USER, single(base, name, "SHAREDPOINT/input.txt", 0, 5).getJobDefinition()));

        assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
        // The single job writes the input in upper case.
        assertEquals("HELLO PMES WORLD\n", read(dir, "out/" + name + ".txt"));
        // The job's standard output is staged to the log folder and must contain "converted".
        assertTrue(read(dir, "logs/" + name + "/" + name + ".out").contains("converted"));
        assertTrue(new File(dir.toFile(), "logs/" + name + "/" + name + ".err").isFile());
        assertTrue(read(dir, "logs/" + name + "/Manager.log").contains("FINISHED"));

        name = prefix + "wc";
        job = waitEnd(jm.startJob(USER, compss(base, name)));

        assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
        assertEquals("words 3\n", read(dir, "out/" + name + ".txt"));
        // A COMPSs job stages more logs than a single job: the COMPSs log, the task graph and an
        // archive of the task logs.
        for (String log : new String[] { name + ".out", name + ".err", "Manager.log", "COMPSs.log", "Graph.pdf", "jobs.tar.gz" }) {
            assertTrue(log, new File(dir.toFile(), "logs/" + name + "/" + log).isFile());
        }
        assertTrue(read(dir, "logs/" + name + "/Manager.log").contains("FINISHED"));
        // The word count application ran exactly two tasks.
        assertEquals(2, (int) job.getMonitor().getTasksInfo().getApplication().get(0).getTotalCount());
    }

    private static void write(Path file, byte[] data) throws Exception {
        // Parent folders such as apps/ or in/ are made first, since Files.write does not create
        // them.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    private static String read(Path dir, String path) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(path)), StandardCharsets.UTF_8);
    }
}
