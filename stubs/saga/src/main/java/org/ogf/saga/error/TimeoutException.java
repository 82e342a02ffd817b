// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when a remote host did not answer in time.
package org.ogf.saga.error;

public class TimeoutException extends SagaException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
