// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the URL cannot be handled by the called object.
package org.ogf.saga.error;

public class IncorrectURLException extends SagaException {

    private static final long serialVersionUID = 1L;

    public IncorrectURLException(String message) {
        super(message);
    }

    public IncorrectURLException(String message, Throwable cause) {
        super(message, cause);
    }
}
