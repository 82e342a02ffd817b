// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the server refused the operation for lack of permissions.
package org.ogf.saga.error;

public class PermissionDeniedException extends SagaException {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
