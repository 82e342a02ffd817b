// Stand-in: implementation of the SAGA API written for this project; a file on any supported file system.
package org.ogf.saga.impl;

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
import org.ogf.saga.file.File;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

public class FileImpl extends NSEntryImpl implements File {

    public FileImpl(Session session, URL name, int flags) throws NotImplementedException,
            IncorrectURLException, AuthenticationFailedException, PermissionDeniedException,
            BadParameterException, DoesNotExistException, TimeoutException, NoSuccessException {
        super(session, name, flags, false);
    }

    @Override
    public long getSize() throws IncorrectStateException, PermissionDeniedException,
            NoSuccessException {
        checkOpen();
        Backend.Entry e = backend.stat(path);
        if (e == null) {
            throw new NoSuccessException("File " + url + " no longer exists");
        }
        return e.size;
    }

    @Override
    public void remove(int flags) throws BadParameterException, PermissionDeniedException,
            DoesNotExistException, IncorrectStateException, NoSuccessException {
        checkOpen();
        backend.deleteFile(path);
        removed();
    }

    @Override
    void copyTo(Backend target, String dest, boolean overwrite) throws BadParameterException,
            AlreadyExistsException, DoesNotExistException, PermissionDeniedException,
            NoSuccessException {
        Backend.Entry existing = target.stat(dest);
        if (existing != null) {
            if (existing.dir) {
                throw new BadParameterException("Copy target " + dest + " is a directory");
            }
            if (!overwrite) {
                throw new AlreadyExistsException("Copy target " + dest + " exists (no OVERWRITE flag)");
            }
        }
        copyFile(backend, path, target, dest);
    }

    @Override
    URLImpl cwd() {
        // Relative names are taken in the file's directory.
        int slash = path.lastIndexOf('/');
        return url.withPath(slash <= 0 ? "/" : path.substring(0, slash));
    }
}
