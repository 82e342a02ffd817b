// Stand-in: SAGA API (org.ogf.saga) written for this project; a security context (credentials) of a session.
package org.ogf.saga.context;

import org.ogf.saga.error.DoesNotExistException;

/**
 * A security context: its type ("ssh" or "ftp") and, for "ftp", the credentials the adaptor
 * logs in with. Attribute names are those of the SAGA API.
 */
public interface Context {

    /** Context type, set by {@link ContextFactory#createContext(String)}. */
    String TYPE = "Type";

    /** User name to log in with. */
    String USERID = "UserID";

    /** Password of the user. */
    String USERPASS = "UserPass";

    /**
     * @throws DoesNotExistException if the attribute is not one of this context's
     */
    void setAttribute(String key, String value) throws DoesNotExistException;
}
