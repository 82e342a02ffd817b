// Stand-in: implementation of the SAGA API written for this project; a session holding contexts.
package org.ogf.saga.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ogf.saga.context.Context;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;

public class SessionImpl implements Session {

    private final List<Context> contexts = new CopyOnWriteArrayList<Context>();
    private volatile boolean closed = false;

    public SessionImpl(boolean defaults) {
        if (defaults) {
            try {
                contexts.add(new ContextImpl(ContextImpl.SSH));
            } catch (NotImplementedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void addContext(Context context) throws IncorrectStateException {
        if (closed) {
            throw new IncorrectStateException("Session is closed");
        }
        contexts.add(context);
    }

    @Override
    public void removeContext(Context context) throws DoesNotExistException {
        // Removes this very object (the same context may have been added more than once).
        for (int i = contexts.size() - 1; i >= 0; i--) {
            if (contexts.get(i) == context) {
                contexts.remove(i);
                return;
            }
        }
        throw new DoesNotExistException("Context is not part of the session");
    }

    @Override
    public Context[] listContexts() {
        return contexts.toArray(new Context[0]);
    }

    @Override
    public void close() {
        closed = true;
        contexts.clear();
    }

    /**
     * @param session a session, or null for the default session
     * @return the contexts of the given type, the most recently added first
     */
    static List<ContextImpl> contextsOfType(Session session, String type)
            throws IncorrectStateException {
        List<ContextImpl> result = new ArrayList<ContextImpl>();
        if (session == null) {
            session = SessionFactory.createSession();
        }
        if (session instanceof SessionImpl && ((SessionImpl) session).closed) {
            throw new IncorrectStateException("Session is closed");
        }
        Context[] all = session.listContexts();
        for (int i = all.length - 1; i >= 0; i--) {
            if (all[i] instanceof ContextImpl && type.equals(((ContextImpl) all[i]).getType())
                    && !result.contains(all[i])) {
                result.add((ContextImpl) all[i]);
            }
        }
        return result;
    }
}
