// Stand-in: SAGA API (org.ogf.saga) written for this project; a file entry.
package org.ogf.saga.file;

import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.namespace.NSEntry;

public interface File extends NSEntry {

    /** @return the size of the file in bytes */
    long getSize() throws IncorrectStateException, PermissionDeniedException, NoSuccessException;
}
