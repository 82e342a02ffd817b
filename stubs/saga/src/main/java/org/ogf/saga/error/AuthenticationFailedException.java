// Stand-in: SAGA API (org.ogf.saga) written for this project; raised when the server accepted none of the credentials (ssh keys, ftp contexts) offered.
package org.ogf.saga.error;

public class AuthenticationFailedException extends SagaException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
