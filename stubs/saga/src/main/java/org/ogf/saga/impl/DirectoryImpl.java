// Stand-in: implementation of the SAGA API written for this project; a directory on any supported file system.
package org.ogf.saga.impl;

import java.util.Objects;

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
import org.ogf.saga.file.Directory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

public class DirectoryImpl extends NSEntryImpl implements Directory {

    public DirectoryImpl(Session session, URL name, int flags) throws NotImplementedException,
            IncorrectURLException, AuthenticationFailedException, PermissionDeniedException,
            BadParameterException, DoesNotExistException, TimeoutException, NoSuccessException {
        super(session, name, flags, true);
    }

    @Override
    public boolean exists(URL name) throws NotImplementedException, IncorrectURLException,
            AuthenticationFailedException, PermissionDeniedException, BadParameterException,
            IncorrectStateException, TimeoutException, NoSuccessException {
        checkOpen();
        URLImpl u = url.resolve(name);
        String p = u.getPath().isEmpty() ? "/" : Backend.stripSlash(u.getPath());
        if (sameFileSystem(u)) {
            return backend.stat(p) != null;
        }
        Backend other = Backend.open(session, u);
        try {
            return other.stat(p) != null;
        } finally {
            other.close();
        }
    }

    @Override
    public void copy(URL target, int flags) throws NotImplementedException,
            IncorrectURLException, AuthenticationFailedException, PermissionDeniedException,
            BadParameterException, IncorrectStateException, AlreadyExistsException,
            DoesNotExistException, TimeoutException, NoSuccessException {
        if (!Flags.RECURSIVE.isSet(flags)) {
            throw new BadParameterException("Copying directory " + url + " needs the RECURSIVE flag");
        }
        super.copy(target, flags);
    }

    @Override
    public void remove(int flags) throws BadParameterException, PermissionDeniedException,
            DoesNotExistException, IncorrectStateException, NoSuccessException {
        checkOpen();
        if (!Flags.RECURSIVE.isSet(flags)) {
            throw new BadParameterException("Removing directory " + url + " needs the RECURSIVE flag");
        }
        removeTree(path);
        removed();
    }

    @Override
    void copyTo(Backend target, String dest, boolean overwrite) throws BadParameterException,
            AlreadyExistsException, DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        Backend.Entry existing = target.stat(dest);
        if (existing != null) {
            if (!existing.dir) {
                throw new BadParameterException("Copy target " + dest + " is a file");
            }
            if (!overwrite) {
                throw new AlreadyExistsException("Copy target " + dest + " exists (no OVERWRITE flag)");
            }
        }
        copyTree(path, target, dest, existing == null);
    }

    @Override
    URLImpl cwd() {
        return url;
    }

    /**
     * @param fresh true if dest was just created, so nothing in it can be in the way
     */
    private void copyTree(String source, Backend target, String dest, boolean fresh)
            throws BadParameterException, DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        if (fresh) {
            target.mkdir(dest);
        }
        for (Backend.Entry e : backend.list(source)) {
            String s = Backend.child(source, e.name);
            String d = Backend.child(dest, e.name);
            Backend.Entry existing = fresh ? null : target.stat(d);
            if (existing != null && existing.dir != e.dir) {
                throw new BadParameterException("Copy target " + d + " is a "
                        + (existing.dir ? "directory" : "file") + " in the way");
            }
            if (e.dir) {
                copyTree(s, target, d, existing == null);
            } else {
                copyFile(backend, s, target, d);
            }
        }
    }

    private void removeTree(String dir) throws DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        for (Backend.Entry e : backend.list(dir)) {
            String p = Backend.child(dir, e.name);
            if (e.dir && !e.link) {
                removeTree(p);
            } else {
                backend.deleteFile(p);
            }
        }
        backend.deleteDir(dir);
    }

    private boolean sameFileSystem(URLImpl u) {
        return Objects.equals(u.getScheme(), url.getScheme())
                && Objects.equals(u.getHost(), url.getHost())
                && u.getPort() == url.getPort()
                && Objects.equals(u.getUser(), url.getUser());
    }
}
