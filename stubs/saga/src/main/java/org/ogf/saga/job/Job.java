// Stand-in: SAGA API (org.ogf.saga) written for this project; a job run by a job service.
package org.ogf.saga.job;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.monitoring.Monitorable;
import org.ogf.saga.task.Task;

/**
 * A job: {@link #run()} starts it, the {@link #JOB_STATE} and {@link #JOB_STATEDETAIL} metrics
 * report its progress to callbacks.
 */
public interface Job extends Task, Monitorable {

    /** Attribute: exit code of the program, set once the job is DONE or FAILED after running. */
    String EXITCODE = "ExitCode";

    /** Metric: the job state, one of the {@link org.ogf.saga.task.State} names. */
    String JOB_STATE = "job.state";

    /**
     * Metric: the backend's detailed state, "JavaGAT.&lt;state&gt;" with INITIAL, PRE_STAGING,
     * RUNNING, POST_STAGING, STOPPED or SUBMISSION_ERROR.
     */
    String JOB_STATEDETAIL = "job.state_detail";

    /**
     * @throws DoesNotExistException for another attribute, or if the exit code is not known (the
     *         program could not be started, or the job was cancelled)
     * @throws IncorrectStateException if the job is not in a final state yet
     */
    String getAttribute(String key) throws DoesNotExistException, IncorrectStateException;
}
