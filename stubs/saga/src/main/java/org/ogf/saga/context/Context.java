// Stand-in: SAGA API (org.ogf.saga) written for this project; a security context (credentials) of a session.
package org.ogf.saga.context;

import org.ogf.saga.error.DoesNotExistException;

/**
 * A security context: its type ("ssh" or "ftp") and the credentials the adaptors use for
 * URLs of that kind. Attribute names are those of the SAGA API.
 */
public interface Context {

    /** Context type, set by {@link ContextFactory#createContext(String)}. */
    String TYPE = "Type";

    /** User name to log in with. */
    String USERID = "UserID";

    /** Password of the user. */
    String USERPASS = "UserPass";

    /** Private key file (ssh). Without it, the default key files are tried. */
    String USERKEY = "UserKey";

    /**
     * @return the value, or null if it was never set
     * @throws DoesNotExistException if the attribute is not one of this context's
     */
    String getAttribute(String key) throws DoesNotExistException;

    /**
     * @throws DoesNotExistException if the attribute is not one of this context's
     */
    void setAttribute(String key, String value) throws DoesNotExistException;
}
