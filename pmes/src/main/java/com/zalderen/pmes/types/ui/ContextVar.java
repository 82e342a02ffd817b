package com.zalderen.pmes.types.ui;

import java.io.Serializable;

/**
 * A user's context variable (a key and its value), as listed in the settings page.
 */
public class ContextVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;

    public ContextVar(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
