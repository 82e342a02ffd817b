// Stand-in: implementation of the SAGA API written for this project; the attributes of a job description.
package org.ogf.saga.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.job.JobDescription;

/**
 * Keeps scalar and vector attributes in two maps checked against fixed key lists. Only EXECUTABLE,
 * WORKINGDIRECTORY, OUTPUT, ERROR and ARGUMENTS exist here, so any other key gives
 * DoesNotExistException. SAGA's job description also defines attributes such as INPUT and
 * ENVIRONMENT.
 */
public class JobDescriptionImpl implements JobDescription {

    private static final List<String> SCALARS = Arrays.asList(EXECUTABLE, WORKINGDIRECTORY,
            OUTPUT, ERROR);
    private static final List<String> VECTORS = Arrays.asList(ARGUMENTS);

    private final Map<String, String> scalars = new HashMap<String, String>();
    private final Map<String, String[]> vectors = new HashMap<String, String[]>();

    @Override
    public synchronized String getAttribute(String key) throws DoesNotExistException,
            IncorrectStateException {
        checkScalar(key);
        String v = scalars.get(key);
        return v == null ? "" : v;
    }

    @Override
    public synchronized void setAttribute(String key, String value) throws DoesNotExistException,
            IncorrectStateException {
        checkScalar(key);
        if (value == null) {
            scalars.remove(key);
        } else {
            scalars.put(key, value);
        }
    }

    @Override
    public synchronized String[] getVectorAttribute(String key) throws DoesNotExistException,
            IncorrectStateException {
        checkVector(key);
        String[] v = vectors.get(key);
        return v == null ? new String[0] : v.clone();
    }

    @Override
    public synchronized void setVectorAttribute(String key, String[] values)
            throws DoesNotExistException, IncorrectStateException {
        checkVector(key);
        if (values == null) {
            vectors.remove(key);
        } else {
            vectors.put(key, values.clone());
        }
    }

    /** @return a copy, so that later changes of this description do not reach a created job */
    synchronized JobDescriptionImpl copy() {
        JobDescriptionImpl c = new JobDescriptionImpl();
        c.scalars.putAll(scalars);
        for (Map.Entry<String, String[]> e : vectors.entrySet()) {
            c.vectors.put(e.getKey(), e.getValue().clone());
        }
        return c;
    }

    /** @return the value, or null when not set or empty */
    synchronized String scalar(String key) {
        String v = scalars.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    synchronized String[] vector(String key) {
        String[] v = vectors.get(key);
        return v == null ? new String[0] : v.clone();
    }

    private static void checkScalar(String key) throws DoesNotExistException,
            IncorrectStateException {
        if (VECTORS.contains(key)) {
            throw new IncorrectStateException("Job description attribute '" + key + "' is a vector attribute");
        }
        if (!SCALARS.contains(key)) {
            throw new DoesNotExistException("Job description has no attribute '" + key + "'");
        }
    }

    private static void checkVector(String key) throws DoesNotExistException,
            IncorrectStateException {
        if (SCALARS.contains(key)) {
            throw new IncorrectStateException("Job description attribute '" + key + "' is a scalar attribute");
        }
        if (!VECTORS.contains(key)) {
            throw new DoesNotExistException("Job description has no attribute '" + key + "'");
        }
    }
}
