package com.zalderen.pmes.types.db;

import java.io.Serializable;
import java.util.Objects;

/**
 * One argument of an application. The default value is what the application stores; the value
 * is what a submission passes (it starts as the default when read from the database). An input
 * argument names a file, which a relative path places under the job's shared folder.
 * Two arguments are the same argument when they have the same name.
 */
public class Argument implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String def;
    private String value;
    private String prefix;
    private boolean optional;
    private boolean input;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Argument)) {
            return false;
        }
        return Objects.equals(name, ((Argument) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
