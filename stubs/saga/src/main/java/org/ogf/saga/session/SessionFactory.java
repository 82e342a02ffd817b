// Stand-in: SAGA API (org.ogf.saga) written for this project; creates sessions.
package org.ogf.saga.session;

import org.ogf.saga.impl.SessionImpl;

public class SessionFactory {

    private static Session defaultSession = null;

    /**
     * @return the default session, shared by every object created without a session; it holds
     *         the default contexts (an empty "ssh" context)
     */
    public static synchronized Session createSession() {
        if (defaultSession == null) {
            defaultSession = new SessionImpl(true);
        }
        return defaultSession;
    }

    /**
     * @param defaults true to start with the default contexts, false for an empty session
     * @return a new session
     */
    public static Session createSession(boolean defaults) {
        return new SessionImpl(defaults);
    }
}
