// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when no adaptor of this implementation handles the URL scheme or context type.
package org.ogf.saga.error;

public class NotImplementedException extends SagaException {

    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
