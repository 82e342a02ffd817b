// Stand-in: SAGA API (org.ogf.saga) written for this project; notified when a metric changes.
package org.ogf.saga.monitoring;

import org.ogf.saga.context.Context;

public interface Callback {

    /**
     * Called on every change of the metric it was added for.
     *
     * @param mt the monitored object
     * @param metric the metric, holding the new value
     * @param ctx the security context the monitored object uses, or null
     * @return true to stay registered, false to be removed
     */
    boolean cb(Monitorable mt, Metric metric, Context ctx);
}
