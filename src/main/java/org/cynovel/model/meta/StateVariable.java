package org.cynovel.model.meta;

import java.util.Locale;

import org.cynovel.model.types.UnsignedVariableInteger;

/**
 * A state variable: name, whether it is evented, and its type.
 */
public class StateVariable {

    public final String name;
    public final boolean sendEvents;
    public final TypeDetails type;

    public StateVariable(String name, boolean sendEvents, TypeDetails type) {
        this.name = name;
        this.sendEvents = sendEvents;
        this.type = type;
    }

    /**
     * A value as UPnP writes it (a boolean as 1 or 0).
     */
    public static String toString(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        return value == null ? "" : value.toString();
    }

    /**
     * The data type, default value, allowed values and allowed range.
     */
    public static class TypeDetails {
        public final String datatype;
        public final String defaultValue;
        public final String[] allowedValues;
        public final AllowedValueRange allowedValueRange;

        public TypeDetails(String datatype, String defaultValue, String[] allowedValues, AllowedValueRange allowedValueRange) {
            this.datatype = datatype;
            this.defaultValue = defaultValue;
            this.allowedValues = allowedValues;
            this.allowedValueRange = allowedValueRange;
        }

        /**
         * Reads text of this data type: ui2 and ui4 as unsigned integers, i1/i2/i4/int as Integer,
         * boolean as Boolean, anything else as the text.
         */
        public Object valueOf(String s) {
            if (s == null) return null;
            String t = s.trim();
            switch (datatype == null ? "" : datatype) {
                case "ui2":
                    return new UnsignedVariableInteger.UnsignedIntegerTwoBytes(Long.parseLong(t));
                case "ui4":
                    return new UnsignedVariableInteger.UnsignedIntegerFourBytes(Long.parseLong(t));
                case "i1":
                case "i2":
                case "i4":
                case "int":
                    return Integer.valueOf(t);
                case "boolean":
                    t = t.toLowerCase(Locale.US);
                    if (t.equals("1") || t.equals("true") || t.equals("yes")) return true;
                    if (t.equals("0") || t.equals("false") || t.equals("no")) return false;
                    throw new IllegalArgumentException("Not a boolean: " + s);
                default:
                    return s;
            }
        }
    }

    public static class AllowedValueRange {
        public final long minimum;
        public final long maximum;
        public final long step;

        public AllowedValueRange(long minimum, long maximum, long step) {
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
        }
    }
}
