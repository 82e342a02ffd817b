package com.zalderen.pmes.types.ui;

import java.io.Serializable;

/**
 * One stage-in, stage-out or logs entry of a submission form. The storage is an endpoint such
 * as "ftp://host"; source and target are paths (on the storage or on the VM, depending on the
 * direction). A zipped stage-out packs the source first; an update stage-out replaces an
 * existing target.
 */
public class DataStage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String storage;
    private String source;
    private String target;
    private boolean zipped;
    private boolean update;

    public DataStage() {
    }

    /**
     * A copy of another entry.
     */
    public DataStage(DataStage other) {
        this.storage = other.storage;
        this.source = other.source;
        this.target = other.target;
        this.zipped = other.zipped;
        this.update = other.update;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isZipped() {
        return zipped;
    }

    public void setZipped(boolean zipped) {
        this.zipped = zipped;
    }

    public boolean getUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
