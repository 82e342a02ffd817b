// Stand-in: SAGA API (org.ogf.saga) written for this project; creates security contexts.
package org.ogf.saga.context;

import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.impl.ContextImpl;

public class ContextFactory {

    private ContextFactory() {
    }

    /**
     * Creates an empty context of the given type: "ssh" (used for file://user@host, sftp:// and
     * commandlinessh:// URLs) or "ftp" (used for ftp:// URLs).
     *
     * @throws NotImplementedException for any other type
     */
    public static Context createContext(String type) throws NotImplementedException {
        return new ContextImpl(type);
    }
}
