// Stand-in: SAGA API (org.ogf.saga) written for this project; base of the SAGA error exceptions.
package org.ogf.saga.error;

/**
 * Base class of every SAGA error. Checked, as in the SAGA Java binding.
 */
public class SagaException extends Exception {

    private static final long serialVersionUID = 1L;

    public SagaException(String message) {
        super(message);
    }

    public SagaException(String message, Throwable cause) {
        super(message, cause);
    }
}
