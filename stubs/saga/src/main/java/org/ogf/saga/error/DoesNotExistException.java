// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when a named entry, attribute, metric or context does not exist.
package org.ogf.saga.error;

public class DoesNotExistException extends SagaException {

    private static final long serialVersionUID = 1L;

    public DoesNotExistException(String message) {
        super(message);
    }

    public DoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
