// Stand-in: SAGA API (org.ogf.saga) written for this project; opens files and directories by URL.
package org.ogf.saga.file;

import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.impl.DirectoryImpl;
import org.ogf.saga.impl.FileImpl;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

/**
 * Supported URLs: ftp://host[:port]/path (credentials from the session's "ftp" contexts),
 * file://user@host/path (SFTP with the default ssh key files),
 * file:///path and file://localhost/path (local files).
 */
public class FileFactory {

    /**
     * Opens an existing file; the object holds a connection until it is closed.
     *
     * @param flags {@link org.ogf.saga.namespace.Flags} values; the copy flags themselves are
     *        given to {@link File#copy}
     * @throws BadParameterException for flag bits this implementation does not know, or if the
     *         URL names a directory
     * @throws DoesNotExistException if there is no entry at the URL
     */
    public static File createFile(Session session, URL name, int flags)
            throws NotImplementedException, IncorrectURLException, AuthenticationFailedException,
            PermissionDeniedException, BadParameterException, DoesNotExistException,
            TimeoutException, NoSuccessException {
        return new FileImpl(session, name, flags);
    }

    /**
     * Opens an existing directory; the object holds a connection until it is closed.
     *
     * @throws BadParameterException for flag bits this implementation does not know, or if the
     *         URL names a file
     * @throws DoesNotExistException if there is no entry at the URL
     */
    public static Directory createDirectory(Session session, URL name, int flags)
            throws NotImplementedException, IncorrectURLException, AuthenticationFailedException,
            PermissionDeniedException, BadParameterException, DoesNotExistException,
            TimeoutException, NoSuccessException {
        return new DirectoryImpl(session, name, flags);
    }
}
