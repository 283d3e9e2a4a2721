/*
 * Wraps a long that must fall within an unsigned range fixed by each subclass, with equality by
 * value within one subclass.
 */
package org.cynovel.model.types;

/**
 * An unsigned UDA integer (ui2, ui4) that refuses values outside its range.
 */
public abstract class UnsignedVariableInteger {

    private final long value;

    UnsignedVariableInteger(long value, long max) {
        // Both ends are allowed: a ui2 takes 0 to 65535 and a ui4 takes 0 to 4294967295. For
        // example, -1 or 65536 as a ui2 throws IllegalArgumentException.
        if (value < 0 || value > max)
            throw new IllegalArgumentException("Value out of range 0.." + max + ": " + value);
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match, so a ui2 of 5 does not equal a ui4 of 5.
        return o != null && o.getClass() == getClass() && ((UnsignedVariableInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    public static class UnsignedIntegerTwoBytes extends UnsignedVariableInteger {
        public UnsignedIntegerTwoBytes(long value) {
            super(value, 0xffffL);
        }
    }

    public static class UnsignedIntegerFourBytes extends UnsignedVariableInteger {
        public UnsignedIntegerFourBytes(long value) {
            super(value, 0xffffffffL);
        }
    }
}
