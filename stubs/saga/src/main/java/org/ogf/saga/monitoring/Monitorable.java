// Stand-in: SAGA API (org.ogf.saga) written for this project; an object whose metrics can be watched.
package org.ogf.saga.monitoring;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;

public interface Monitorable {

    /**
     * Registers a callback on a metric.
     *
     * @return a cookie identifying the registration
     * @throws DoesNotExistException if the object has no such metric
     * @throws IncorrectStateException if the object is in a final state
     */
    int addCallback(String name, Callback cb) throws DoesNotExistException,
            IncorrectStateException;
}
