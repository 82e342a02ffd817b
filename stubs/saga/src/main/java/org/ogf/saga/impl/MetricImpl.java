// Stand-in: implementation of the SAGA API written for this project; the value of a metric handed to a callback.
package org.ogf.saga.impl;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.monitoring.Metric;

class MetricImpl implements Metric {

    private final String name;
    private final String value;

    MetricImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getAttribute(String key) throws DoesNotExistException {
        if (NAME.equals(key)) {
            return name;
        }
        if (VALUE.equals(key)) {
            return value;
        }
        throw new DoesNotExistException("Metric " + name + " has no attribute '" + key + "'");
    }
}
