// Stand-in: SAGA API (org.ogf.saga) written for this project; a directory of a name space.
package org.ogf.saga.namespace;

import org.ogf.saga.error.AuthenticationFailedException;
import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.PermissionDeniedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.url.URL;

public interface NSDirectory extends NSEntry {

    /**
     * @param name a path relative to this directory, or an absolute URL of any supported scheme
     * @return true if an entry (file or directory) exists there
     */
    boolean exists(URL name) throws NotImplementedException, IncorrectURLException,
            AuthenticationFailedException, PermissionDeniedException, BadParameterException,
            IncorrectStateException, TimeoutException, NoSuccessException;
}
