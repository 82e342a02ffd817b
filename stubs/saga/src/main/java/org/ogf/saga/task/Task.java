// Stand-in: SAGA API (org.ogf.saga) written for this project; an asynchronous operation.
package org.ogf.saga.task;

import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.SagaException;
import org.ogf.saga.error.TimeoutException;

public interface Task {

    /**
     * Starts the task; it is RUNNING when this returns.
     *
     * @throws IncorrectStateException if the task is not NEW
     */
    void run() throws NotImplementedException, IncorrectStateException, TimeoutException,
            NoSuccessException;

    /**
     * Blocks until the task is in a final state (DONE, FAILED or CANCELED), after the callbacks of
     * that change have run.
     *
     * @throws IncorrectStateException if the task was never run
     * @throws NoSuccessException if the waiting thread is interrupted
     */
    void waitFor() throws NotImplementedException, IncorrectStateException, TimeoutException,
            NoSuccessException;

    /**
     * Cancels the task; it is CANCELED when this returns. A NEW task is cancelled without being
     * run.
     *
     * @throws IncorrectStateException if the task is already in a final state
     */
    void cancel() throws NotImplementedException, IncorrectStateException, TimeoutException,
            NoSuccessException;

    State getState() throws NotImplementedException, TimeoutException, NoSuccessException;

    /**
     * Throws the error that made the task FAILED, if there was one; returns otherwise.
     */
    void rethrow() throws SagaException;
}
