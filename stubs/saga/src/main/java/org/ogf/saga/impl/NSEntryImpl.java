// Stand-in: implementation of the SAGA API written for this project; common part of files and directories.
package org.ogf.saga.impl;

import java.io.IOException;
import java.io.InputStream;

import org.ogf.saga.error.AlreadyExistsException;
import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.namespace.NSEntry;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

abstract class NSEntryImpl implements NSEntry {

    /**
     * Only OVERWRITE and RECURSIVE pass checkFlags. Any other flag, such as CREATE, gives
     * BadParameterException here, whereas SAGA defines and honours those flags.
     */
    private static final int KNOWN_FLAGS = Flags.OVERWRITE.getValue() | Flags.RECURSIVE.getValue();

    protected final Session session;
    protected final URLImpl url;
    protected final String path;
    protected final Backend backend;
    private boolean closed = false;

    /**
     * Opens the entry and checks that it exists and is a directory (or not).
     */
    NSEntryImpl(Session session, URL name, int flags, boolean directory)
            throws NotImplementedException, IncorrectURLException, AuthenticationFailedException,
            PermissionDeniedException, BadParameterException, DoesNotExistException,
            TimeoutException, NoSuccessException {
        checkFlags(flags);
        this.session = session;
        this.url = name instanceof URLImpl ? (URLImpl) name : URLImpl.parse(name.getString());
        this.path = url.getPath().isEmpty() ? "/" : Backend.stripSlash(url.getPath());
        try {
            this.backend = Backend.open(session, url);
        } catch (IncorrectStateException e) {
            throw new BadParameterException("Session is closed", e);
        }
        boolean ok = false;
        try {
            Backend.Entry e = backend.stat(path);
            // A missing entry always gives DoesNotExistException here, because CREATE is refused.
            // In SAGA, opening with CREATE makes the entry instead.
            if (e == null) {
                throw new DoesNotExistException("No such " + (directory ? "directory" : "file")
                        + ": " + url);
            }
            if (e.dir != directory) {
                throw new BadParameterException(url + (e.dir ? " is a directory" : " is not a directory"));
            }
            ok = true;
        } finally {
            if (!ok) {
                backend.close();
            }
        }
    }

    @Override
    public void copy(URL target, int flags) throws NotImplementedException,
            IncorrectURLException, AuthenticationFailedException, PermissionDeniedException,
            BadParameterException, IncorrectStateException, AlreadyExistsException,
            DoesNotExistException, TimeoutException, NoSuccessException {
        checkOpen();
        checkFlags(flags);
        URLImpl t = cwd().resolve(target);
        Backend tb = Backend.open(session, t);
        try {
            String tpath = t.getPath().isEmpty() ? "/" : t.getPath();
            Backend.Entry te = tb.stat(Backend.stripSlash(tpath));
            // Like cp: into an existing directory under the entry's own name, else to the target.
            String dest = (te != null && te.dir) || tpath.endsWith("/")
                    ? Backend.child(tpath, Backend.baseName(path))
                    : Backend.stripSlash(tpath);
            copyTo(tb, dest, Flags.OVERWRITE.isSet(flags));
        } finally {
            tb.close();
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            backend.close();
        }
    }

    /** Copies the entry to dest on the target file system. */
    abstract void copyTo(Backend target, String dest, boolean overwrite)
            throws BadParameterException, AlreadyExistsException, DoesNotExistException,
            PermissionDeniedException, NoSuccessException;

    /** @return the URL relative names are taken against */
    abstract URLImpl cwd();

    protected void checkOpen() throws IncorrectStateException {
        if (closed) {
            throw new IncorrectStateException("Entry " + url + " is closed or removed");
        }
    }

    /** Marks the entry closed after it was removed. */
    protected void removed() {
        close();
    }

    static void copyFile(Backend source, String sourcePath, Backend target, String targetPath)
            throws DoesNotExistException, PermissionDeniedException, NoSuccessException {
        try (InputStream in = source.openRead(sourcePath)) {
            target.write(targetPath, in);
        } catch (IOException e) {
            throw new NoSuccessException("Copy of " + sourcePath + " to " + targetPath
                    + " failed: " + e.getMessage(), e);
        }
    }

    private static void checkFlags(int flags) throws BadParameterException {
        if ((flags & ~KNOWN_FLAGS) != 0) {
            throw new BadParameterException("Unknown flags " + flags);
        }
    }
}
