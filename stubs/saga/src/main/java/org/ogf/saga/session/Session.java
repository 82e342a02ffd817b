// Stand-in: SAGA API (org.ogf.saga) written for this project; a set of security contexts used by SAGA objects.
package org.ogf.saga.session;

import org.ogf.saga.context.Context;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;

public interface Session {

    /**
     * Adds a context. Objects created with this session use it for URLs of its type. The
     * context itself (not a copy) is kept, so later attribute changes are seen.
     *
     * @throws IncorrectStateException if the session was closed
     */
    void addContext(Context context) throws IncorrectStateException;

    /**
     * @throws DoesNotExistException if the context is not in this session
     */
    void removeContext(Context context) throws DoesNotExistException;

    /**
     * @return the contexts of the session, oldest first
     */
    Context[] listContexts();

    /**
     * Drops all contexts; the session cannot be used afterwards.
     */
    void close();
}
