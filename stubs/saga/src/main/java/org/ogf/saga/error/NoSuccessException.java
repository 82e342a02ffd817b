// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the operation failed for another reason (I/O, remote error).
package org.ogf.saga.error;

public class NoSuccessException extends SagaException {

    private static final long serialVersionUID = 1L;

    public NoSuccessException(String message) {
        super(message);
    }

    public NoSuccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
