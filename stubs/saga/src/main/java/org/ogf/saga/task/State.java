// Stand-in: SAGA API (org.ogf.saga) written for this project; states of a task or job.
package org.ogf.saga.task;

public enum State {
    /** Created, not yet run. */
    NEW,
    /** Running. */
    RUNNING,
    /** Finished successfully (for a job: exit code 0). Final. */
    DONE,
    /** Cancelled. Final. */
    CANCELED,
    /** Finished unsuccessfully (for a job: non-zero exit code, or it could not be run). Final. */
    FAILED
}
