/*
 * Checks that SJNScheduler starts queued jobs in order of shortest wall clock time, and only when
 * the ResourceManager has enough free cores and memory. It also checks that ending a job gives
 * those resources back. newScheduler overrides dispatch to record job ids in started, so the tests
 * compare start order without running anything. Each test builds a fresh ResourceManager and sizes
 * its jobs from that manager's totals, so the results hold for any configured capacity.
 */
package com.zalderen.pmes.jobmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The shortest-job-next scheduler against the resource manager's core and memory bookkeeping.
 * Dispatching is recorded instead of running the jobs.
 */
public class SJNSchedulerTest {

    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<String> started = new ArrayList<String>();

    private JobScheduler newScheduler(ResourceManager rm) {
        JobScheduler s = new SJNScheduler() {
            @Override
            protected void dispatch(JobInstance job) {
                // Only the id is recorded; the job is never run.
                started.add(job.getId());
            }
        };
        s.setup(rm, null);
        return s;
    }

    private static JobInstance job(String id, int cores, double mem, int wallMinutes) {
        SingleJobGenerator gen = new SingleJobGenerator();
        gen.createApplication("app");
        gen.createJobIdentification(id, "scheduler test");
        gen.setExecutable("true");
        gen.setVMCores(cores);
        gen.setVMMemory(mem);
        gen.setWallClockTime(wallMinutes);
        gen.generateJobDescription();
        JobInstance job = new SingleJobInstance(id, "tester", gen.getJobDefinition());
        // Needs are set to the requested cores and memory, and the scheduler reserves these from
        // the resource manager.
        job.setJobNeeds(job.getRequestedNeeds());
        return job;
    }

    @Test
    public void shorterJobStartsFirstAndJobsWaitForFreeCoresAndMemory() {
        ResourceManager rm = new ResourceManager();
        int cores = rm.getTotalCores();
        float mem = rm.getTotalMemory();
        JobScheduler s = newScheduler(rm);

        // Taking every core leaves none for the next two jobs.
        s.addJob(job("all-cores", cores, 1, 30));
        s.addJob(job("long", 1, mem, 60));
        s.addJob(job("short", 1, 1, 5));
        // no core left: both wait, the shorter first in line
        assertEquals(List.of("all-cores"), started);

        s.notifyEndJob("all-cores");
        // cores are free again, but "long" needs all the memory and "short" holds 1 GB of it
        assertEquals(List.of("all-cores", "short"), started);
        // With all cores back, "short" took one of them.
        assertEquals((Integer) (cores - 1), rm.getAvailCores());

        s.notifyEndJob("short");
        assertEquals(List.of("all-cores", "short", "long"), started);
        // "long" holds all the memory, so none is left.
        assertEquals(0f, rm.getAvailMemory(), 0);
        s.notifyEndJob("long");
        // Once every job has ended, the totals are all available again.
        assertEquals((Integer) cores, rm.getAvailCores());
        assertEquals(mem, rm.getAvailMemory(), 0);
    }

    @Test
    public void jobLargerThanTheServiceFailsAndQueuedJobCanBeRemoved() {
        ResourceManager rm = new ResourceManager();
        JobScheduler s = newScheduler(rm);

        // One core more than the manager has in total, so the job can never run.
        JobInstance huge = job("huge", rm.getTotalCores() + 1, 1, 5);
        s.addJob(huge);
        // addJob fails it right away instead of queueing it.
        assertEquals(JobInstance.Status.FAILED, huge.getJobStatus());
        assertTrue(huge.getJobErrorMsg().contains("more than"));

        s.addJob(job("first", rm.getTotalCores(), 1, 5));
        s.addJob(job("waiting", 1, 1, 5));
        // A queued job can be removed, so it is not started when "first" ends.
        assertTrue(s.removeJob("waiting"));
        s.notifyEndJob("first");
        assertEquals(List.of("first"), started);
        // A second removal finds nothing and returns false.
        assertFalse(s.removeJob("waiting"));
    }
}
