/*
 * Runs jobs end to end through JobManager against the static VM pool and the accounting table,
 * with applications and input staged over FTP. The files are written straight into the folder that
 * the FTP server serves. Setup stores two application archives and a 2 MB input, and each test
 * then submits jobs with startJob and blocks on them with waitEnd. Both tests change public fields
 * of the shared ConfigManager and put them back in finally. The pool test also calls cleanup
 * before and after, so the job manager runs under the changed pool settings and then under the
 * configured ones again.
 */
package com.zalderen.pmes.jobmanager;

import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.compss;
import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.single;
import static com.zalderen.pmes.jobmanager.JobsEndToEndTest.waitEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The static VM pool of the configuration, and accounting records, with jobs staging over FTP
 * (files stored straight into the FTP server's folder /srv/pmes/ftp).
 */
public class PoolAndAccountingTest {

    /**
     * A tag unique to each run names the user, the FTP base and the folder, so teardown removes
     * only this run's rows and files.
     */
    private static final String RUN = "pa" + System.nanoTime();
    private static final String USER = "u" + RUN;
    private static final String FTP = "ftp://127.0.0.1:2121/" + RUN;
    /**
     * The local folder behind the FTP base, so FTP_DIR/in/input.txt is served as FTP +
     * "/in/input.txt".
     */
    private static final Path FTP_DIR = Paths.get("/srv/pmes/ftp", RUN);
    /**
     * A singleton whose fields the tests overwrite, so the job manager sees the changed settings.
     */
    private static final ConfigManager CM = ConfigManager.getConfigManager();

    @BeforeClass
    public static void storeApplicationAndInput() throws Exception {
        // One logs folder for each job name used below (pool1, pool2, acct, acctwc), made before
        // any job stages its logs there.
        for (String dir : new String[] { "apps", "in", "out", "logs/pool1", "logs/pool2", "logs/acct", "logs/acctwc" }) {
            Files.createDirectories(FTP_DIR.resolve(dir));
        }
        Files.write(FTP_DIR.resolve("apps/single.tar.gz"), JobsEndToEndTest.tarGz("single/run.sh", JobsEndToEndTest.RUN_SH));
        Files.write(FTP_DIR.resolve("apps/wc.tar.gz"), JobsEndToEndTest.tarGz("wc/wordcount", JobsEndToEndTest.WORDCOUNT));
        // 2 MB, as accounting counts whole MB
        byte[] input = new byte[2 * 1024 * 1024];
        // 2 * 1024 * 1024 = 2,097,152 bytes, which assertRecorded expects as datain 2 and which
        // the single job's output must match in size.
        Arrays.fill(input, (byte) 'a');
        Files.write(FTP_DIR.resolve("in/input.txt"), input);
    }

    @AfterClass
    public static void removeRowsAndFiles() throws Exception {
        // Deletes the database rows of this run's user first, then the whole FTP folder of the
        // run.
        JobsEndToEndTest.removeRowsOf(USER);
        FileUtils.deleteDirectory(FTP_DIR.toFile());
    }

    @Test
    public void staticPoolLendsItsVMsAndReplacesADeadOne() throws Exception {
        // Kept so the finally block can restore the configured pool and check rate.
        List<ResourceType> configured = CM.CLOUD_STATIC_POOL;
        Integer checkRate = CM.CLOUD_STATIC_POOL_CHECKRATE;
        ResourceType res = new ResourceType();
        // Two instances of this type are the whole working pool, matching the size 2 checked
        // below.
        res.setInstances(2);
        res.setCPU(1);
        res.setMEM(1);
        res.setDisk(10);
        res.setArch("x86_64");
        res.setImage("debianbase");
        // an instance the cloud cannot create does not keep the pool from starting
        ResourceType broken = new ResourceType();
        broken.setInstances(1);
        broken.setCPU(1);
        broken.setMEM(1);
        broken.setDisk(10);
        broken.setArch("x86_64");
        broken.setImage("noimage");
        // Three instances are requested, but only the two of res are expected to come up.
        CM.CLOUD_STATIC_POOL = Arrays.asList(res, broken);
        // A check rate of 1 is meant to let the pool notice the dead VM and replace it within
        // waitFor's one-minute limit.
        CM.CLOUD_STATIC_POOL_CHECKRATE = 1;
        try {
            // Cleaning up the current manager first makes the manager fetched next start its
            // resource manager from the pool settings set above.
            JobManager.getJobManager().cleanup();
            JobManager jm = JobManager.getJobManager();
            ResourceManager rm = jm.getResourceManager();
            waitFor(rm::isPoolStarted);
            List<String> pool = poolIPs(rm);
            assertEquals(2, pool.size());

            // a job runs on a VM of the pool, which comes back free, cleaned and still up
            JobInstance job = waitEnd(jm.startJob(USER, single(FTP, "pool1", "SHAREDPOINT/input.txt", 0, 5).getJobDefinition()));
            // The job's error message is the assertion message, so a failure shows why the job did
            // not finish.
            assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
            assertTrue(pool.contains(job.getHostName()));
            // Both pool VMs are free again after the job, so the job's VM went back to the pool
            // rather than being removed.
            assertEquals(2, (int) rm.getNumberOfFreeResources());
            // The application archive is no longer in the deploy path.
            assertFalse(new File(CM.APP_DEPLOY_PATH, "single.tar.gz").exists());
            // execCommand fails the test with an exception if the VM no longer takes an SSH login,
            // so this shows the VM is still up.
            new SSHExecutor().execCommand(job.getHostName(), CM.CLOUD_VM_USER, "true");

            // a pool VM that stops taking logins (as a terminated loopback VM does) is replaced, its job ended
            JobInstance running = jm.getJobStore().get(
                    jm.startJob(USER, single(FTP, "pool2", "SHAREDPOINT/input.txt", 300, 5).getJobDefinition()));
            File out = new File(running.getSysLogPath(".out"));
            waitFor(() -> out.length() > 0); // the program runs: it printed, then sleeps
            String dead = running.getHostName();
            // An empty file named after the VM's host under /var/lib/pmes/gone is what makes that
            // VM refuse logins here.
            Files.write(Paths.get("/var/lib/pmes/gone", dead), new byte[0]);
            waitEnd(running.getId());

            // The job whose VM died ends CANCELLED, not FAILED.
            assertEquals(JobInstance.Status.CANCELLED, running.getJobStatus());
            // Both conditions are needed: two free VMs alone could still include the dead one's
            // address.
            waitFor(() -> rm.getNumberOfFreeResources() == 2 && !poolIPs(rm).contains(dead));
            assertEquals(2, poolIPs(rm).size());
        } finally {
            // Restored before cleanup, so the next manager is built from the configured pool.
            CM.CLOUD_STATIC_POOL = configured;
            CM.CLOUD_STATIC_POOL_CHECKRATE = checkRate;
            JobManager.getJobManager().cleanup();
        }
    }

    @Test
    public void accountingRecordsHoldSingleAndCOMPSsJobs() throws Exception {
        // Turned on only for this test and reset in finally, because CM is shared by every test in
        // the JVM.
        CM.ACCOUNTING = true;
        try {
            SingleJobGenerator gen = single(FTP, "acct", "SHAREDPOINT/input.txt", 8, 5);
            // With eight cores, eight seconds of running give a price above zero.
            gen.setVMCores(8); // the dearest instance type, so that seconds cost
            JobInstance job = waitEnd(JobManager.getJobManager().startJob(USER, gen.getJobDefinition()));
            // The output, like the input, is 2 MB, so the record counts 2 MB out.
            assertEquals(2, assertRecorded(job));
            assertTrue(job.getElapsedTime() >= 8);
            assertTrue(job.getPrice() > 0);
            assertEquals(2 * 1024 * 1024, Files.size(FTP_DIR.resolve("out/acct.txt")));

            // The COMPSs job must be recorded too; its output MB is not checked.
            assertRecorded(waitEnd(JobManager.getJobManager().startJob(USER, compss(FTP, "acctwc"))));
        } finally {
            CM.ACCOUNTING = false;
        }
    }

    /**
     * The job's row of the accounting table (as DBController wrote it) holds the job's end.
     *
     * @return the MB of output it counted
     */
    private static long assertRecorded(JobInstance job) throws Exception {
        assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
        // Exactly one accounting entry per job; a duplicate row would fail here.
        assertEquals(1, DBController.getAccountJobsById(job.getId()).size());
        // The row is also read straight from SQLite, so its columns are checked apart from
        // DBController's own reading.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + CM.DATABASE_FILE);
                PreparedStatement query = db.prepareStatement("SELECT * FROM accounting WHERE jobid = ?")) {
            query.setString(1, job.getId());
            ResultSet rec = query.executeQuery();
            assertTrue(rec.next());
            assertEquals(JobInstance.Status.FINISHED,
                    new ObjectInputStream(new ByteArrayInputStream(rec.getBytes("status"))).readObject());
            assertEquals(job.getStartingDate().toString(), rec.getString("startdate"));
            assertEquals(job.getFinishDate().toString(), rec.getString("finishdate"));
            assertEquals(job.getElapsedTime(), rec.getLong("duration"));
            assertEquals(2, rec.getLong("datain")); // whole MB of input.txt
            // Delta 0 demands exact equality between the stored float and the job's price.
            assertEquals(job.getPrice(), rec.getFloat("price"), 0);
            return rec.getLong("dataout");
        }
    }

    private static List<String> poolIPs(ResourceManager rm) {
        List<String> ips = new ArrayList<String>();
        try {
            // The pool's VMs are found by the name made of the pool owner, a hyphen and the pool
            // VM name.
            for (VM vm : rm.getVMs(CM.CLOUD_STATIC_POOL_OWNER + "-" + CM.CLOUD_STATIC_POOL_VMS_NAME)) {
                ips.add(vm.getIP());
            }
        } catch (Exception e) {
            // The checked exception is wrapped, so the method can be called inside the
            // BooleanSupplier lambdas given to waitFor.
            throw new IllegalStateException(e);
        }
        return ips;
    }

    /** Waits at most a minute for the condition */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 60000 ms; polling every 200 ms gives the condition about 300 checks before the assertion
        // fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("still waiting after a minute", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }
}
