// Stand-in: SAGA API (org.ogf.saga) written for this project; creates security contexts.
package org.ogf.saga.context;

import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.impl.ContextImpl;

public class ContextFactory {

    /**
     * Creates an empty context of the given type: "ssh" (handed to the callbacks of jobs; the
     * file://user@host and commandlinessh:// adaptors log in with the default key files) or "ftp"
     * (its UserID and UserPass log in to ftp:// URLs).
     *
     * @throws NotImplementedException for any other type
     */
    public static Context createContext(String type) throws NotImplementedException {
        return new ContextImpl(type);
    }
}
