// Stand-in: implementation of the SAGA API written for this project; a security context.
package org.ogf.saga.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ogf.saga.context.Context;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.NotImplementedException;

public class ContextImpl implements Context {

    static final String SSH = "ssh";
    static final String FTP = "ftp";

    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();

    public ContextImpl(String type) throws NotImplementedException {
        if (!SSH.equals(type) && !FTP.equals(type)) {
            throw new NotImplementedException("No adaptor for security context type '" + type
                    + "' (supported: ssh, ftp)");
        }
        attributes.put(TYPE, type);
    }

    @Override
    public void setAttribute(String key, String value) throws DoesNotExistException {
        check(key);
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /** Attribute value, or null if it was never set */
    String get(String key) {
        return attributes.get(key);
    }

    String getType() {
        return attributes.get(TYPE);
    }

    private static void check(String key) throws DoesNotExistException {
        // Only Type, UserID and UserPass pass; SAGA's other context attributes, such as UserKey or
        // UserCert, give DoesNotExistException here, though SAGA defines them.
        if (!TYPE.equals(key) && !USERID.equals(key) && !USERPASS.equals(key)) {
            throw new DoesNotExistException("Context has no attribute '" + key + "'");
        }
    }
}
