// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the object is not in a state that allows the operation.
package org.ogf.saga.error;

public class IncorrectStateException extends SagaException {

    private static final long serialVersionUID = 1L;

    public IncorrectStateException(String message) {
        super(message);
    }
}
