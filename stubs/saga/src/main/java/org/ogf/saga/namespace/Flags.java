// Stand-in: SAGA API (org.ogf.saga) written for this project; flags of name space operations.
package org.ogf.saga.namespace;

public enum Flags {

    /** No flag. */
    NONE(0),
    /** A copy may replace an existing target. */
    OVERWRITE(1),
    /** The operation applies to a directory and everything below it. */
    RECURSIVE(2);

    private final int value;

    Flags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return true if this flag is set in the given combination of flag values */
    public boolean isSet(int flags) {
        return (flags & value) != 0;
    }
}
