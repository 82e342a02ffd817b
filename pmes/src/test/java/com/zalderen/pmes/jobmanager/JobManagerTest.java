/*
 * Tests build single-job definitions with jsdl and store jobs with store. They reach the database
 * through DBController and, for rows it cannot write, with plain JDBC on the configured SQLite
 * file. The @After method removes every job of the run's user, its application and the hand-made
 * row, so each test starts without leftovers of this run.
 */
package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.util.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * The job manager's job store against the configured database: jobs come back after a restart,
 * and a job the provider cannot host is refused with its reason.
 */
public class JobManagerTest {

    private static final String RUN = Long.toString(System.nanoTime());
    private static final String USER = "jm" + RUN;
    private static final String APP = "jmapp" + RUN;

    /**
     * A one-VM job of the echo executable asking for the given cores, 1.5 of memory and a wall
     * clock of 15. Its argument keeps the SHAREDPOINT placeholder so it can be checked after the
     * reload.
     */
    private static JobDefinitionType jsdl(String name, int cores) {
        SingleJobGenerator gen = new SingleJobGenerator();
        gen.createApplication(APP);
        gen.createJobIdentification(name, "job manager test");
        gen.setExecutable("echo");
        gen.createArgument("SHAREDPOINT/in.txt");
        gen.setVMCores(cores);
        gen.setVMMemory(1.5);
        gen.setWallClockTime(15);
        gen.generateJobDescription();
        return gen.getJobDefinition();
    }

    private static JobInstance store(String id, JobInstance.Status status) {
        JobInstance job = new SingleJobInstance(id, USER, jsdl("job-" + id, 2));
        job.setSubmitDate(new Date());
        job.setJobStatus(status, false);
        // Needs are set to the requested ones so the reloaded job can be checked for 2 cores and
        // 1.5 memory.
        job.setJobNeeds(job.getRequestedNeeds());
        DBController.insertJob(job);
        return job;
    }

    @After
    public void removeRows() throws Exception {
        for (JobInstance job : DBController.getJobs().values()) {
            if (USER.equals(job.getUserName())) {
                DBController.removeJob(job);
            }
        }
        DBController.removeApplication(APP, USER);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ConfigManager.getConfigManager().DATABASE_FILE)) {
            // The hand-made row is also deleted by id with plain SQL, whether or not the loop
            // above reached it.
            c.createStatement().executeUpdate("delete from jobs where id = 'bad" + RUN + "'");
        }
    }

    @Test
    public void storedJobsAreFoundAgainAfterRestart() throws Exception {
        store("done" + RUN, JobInstance.Status.FINISHED);
        // a row whose status cannot be read, stored before the next job, costs only itself
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ConfigManager.getConfigManager().DATABASE_FILE)) {
            // Copies the done row under the id bad plus RUN, keeping every column except the
            // status, which is replaced by a one-byte blob.
            c.createStatement().executeUpdate("insert into jobs select 'bad" + RUN + "', username, application, x'00', type, jsdl,"
                    + " monitor, needs, submitdate, startdate, finishdate, starttime, finishtime, elapsedtime, project, resources,"
                    + " workingdir, errormsg, hostname, tmpdir, wallreached from jobs where id = 'done" + RUN + "'");
        }
        // Stored after the bad row, so finding this job again shows that loading goes on past the
        // bad one.
        store("running" + RUN, JobInstance.Status.RUNNING_EXECUTING);

        // Cleanup followed by a fresh getJobManager acts as the restart: the new manager's store
        // is filled from the database.
        JobManager.getJobManager().cleanup();
        JobManager jm = JobManager.getJobManager();

        JobInstance done = jm.getJobStore().get("done" + RUN);
        assertNotNull(done);
        assertEquals(JobInstance.Status.FINISHED, done.getJobStatus());
        assertEquals("job-done" + RUN, done.getJobName());
        assertEquals("echo", done.getExecutable());
        assertEquals((Integer) 2, done.getJobNeeds().getCores());
        assertEquals(1.5f, done.getJobNeeds().getMem(), 0);
        // The SHAREDPOINT placeholder in the argument comes back replaced by the job's shared
        // point.
        assertEquals(jm.getJobStore().get("done" + RUN).getSharedPoint() + "/in.txt", done.getArguments().get(0));

        // its execution was lost with the old engine: it ends FAILED, in the database too
        JobInstance running = jm.getJobStore().get("running" + RUN);
        assertEquals(JobInstance.Status.FAILED, running.getJobStatus());
        assertTrue(running.getJobErrorMsg().contains("restart"));
        JobInstance stored = DBController.getJob("running" + RUN);
        assertEquals(JobInstance.Status.FAILED, stored.getJobStatus());
        assertEquals(running.getJobErrorMsg(), stored.getJobErrorMsg());
        assertNull(DBController.getJob("none" + RUN));
    }

    @Test
    public void jobNoInstanceTypeFitsEndsFailedWithItsReason() {
        JobManager jm = JobManager.getJobManager();
        // 1000 cores is more than any instance type offers, so startJob gives an id but the job is
        // already FAILED when it returns, with no waiting.
        String id = jm.startJob(USER, jsdl("huge", 1000));

        JobInstance job = jm.getJobStore().get(id);
        assertEquals(JobInstance.Status.FAILED, job.getJobStatus());
        assertTrue(job.getJobErrorMsg(), job.getJobErrorMsg().contains("cannot run"));
        assertEquals(JobInstance.Status.FAILED, DBController.getJob(id).getJobStatus());
        // The refused job is not in the scheduler's queue, and terminating it afterwards leaves it
        // FAILED.
        assertFalse(jm.getJobScheduler().removeJob(id));
        jm.terminateJob(id);
        assertEquals(JobInstance.Status.FAILED, job.getJobStatus());
    }

    @Test
    public void resourceManagerWithANonNumericCoreCountIsNotHandedOut() {
        ConfigManager cm = ConfigManager.getConfigManager();
        String cores = cm.CLOUD_RESOURCES_CORES;
        // ConfigManager is one shared instance, so the original core count is put back in finally
        // for the other tests.
        cm.CLOUD_RESOURCES_CORES = "eight";
        try {
            new ResourceManager();
            fail("a resource manager without its core count was built");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("eight"));
        } finally {
            cm.CLOUD_RESOURCES_CORES = cores;
        }
    }
}
