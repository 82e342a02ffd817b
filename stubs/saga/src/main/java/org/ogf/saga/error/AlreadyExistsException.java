// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the target of an operation exists and overwriting was not asked for.
package org.ogf.saga.error;

public class AlreadyExistsException extends SagaException {

    private static final long serialVersionUID = 1L;

    public AlreadyExistsException(String message) {
        super(message);
    }
}
