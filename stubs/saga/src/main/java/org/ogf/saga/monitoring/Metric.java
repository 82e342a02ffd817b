// Stand-in: SAGA API (org.ogf.saga) written for this project; a monitored value of a SAGA object.
package org.ogf.saga.monitoring;

import org.ogf.saga.error.DoesNotExistException;

public interface Metric {

    /** Name of the metric, e.g. "job.state". */
    String NAME = "Name";

    /** Value of the metric when the callback was invoked, e.g. "RUNNING". */
    String VALUE = "Value";

    /**
     * @throws DoesNotExistException for an attribute other than {@link #NAME} and {@link #VALUE}
     */
    String getAttribute(String key) throws DoesNotExistException;
}
