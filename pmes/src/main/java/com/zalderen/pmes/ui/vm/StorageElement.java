package com.zalderen.pmes.ui.vm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A storage endpoint (such as "ftp://host") and the user who registered it. A new element, as
 * the storage form starts with, has an empty endpoint.
 */
public class StorageElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String endpoint;
    private final String owner;

    public StorageElement() {
        this("", null);
    }

    public StorageElement(String endpoint, String owner) {
        this.endpoint = endpoint;
        this.owner = owner;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorageElement)) {
            return false;
        }
        StorageElement other = (StorageElement) obj;
        return Objects.equals(endpoint, other.endpoint) && Objects.equals(owner, other.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint, owner);
    }

    @Override
    public String toString() {
        return endpoint;
    }
}
