// Stand-in: SAGA API (org.ogf.saga) written for this project; an entry (file or directory) of a name space.
package org.ogf.saga.namespace;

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
import org.ogf.saga.url.URL;

public interface NSEntry {

    /**
     * Copies this entry to the target URL, which may be of another scheme or host. If the target
     * is an existing directory (or ends with "/"), the entry is copied into it under its own name;
     * otherwise the target names the copy.
     *
     * @param flags {@link Flags#OVERWRITE} to replace existing files, {@link Flags#RECURSIVE}
     *        (required for a directory) to copy a whole tree
     * @throws AlreadyExistsException if the copy would replace a file and OVERWRITE is not set
     */
    void copy(URL target, int flags) throws NotImplementedException, IncorrectURLException,
            AuthenticationFailedException, PermissionDeniedException, BadParameterException,
            IncorrectStateException, AlreadyExistsException, DoesNotExistException,
            TimeoutException, NoSuccessException;

    /**
     * Removes the entry; the object is closed afterwards. Symbolic links inside a removed
     * directory are removed, not followed.
     *
     * @param flags {@link Flags#RECURSIVE} (required for a directory) to remove a whole tree
     */
    void remove(int flags) throws BadParameterException, PermissionDeniedException,
            DoesNotExistException, IncorrectStateException, NoSuccessException;

    /**
     * Releases the connection the entry holds. Closing twice is harmless.
     */
    void close();
}
