// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when a parameter or flag does not fit the operation or the entry.
package org.ogf.saga.error;

public class BadParameterException extends SagaException {

    private static final long serialVersionUID = 1L;

    public BadParameterException(String message) {
        super(message);
    }

    public BadParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
