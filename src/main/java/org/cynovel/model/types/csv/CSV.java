package org.cynovel.model.types.csv;

import java.util.ArrayList;

import org.cynovel.Utils;
import org.cynovel.model.types.UnsignedVariableInteger;

/**
 * A list of values sent as one comma-separated string ("csv" state variables).
 */
public abstract class CSV<T> extends ArrayList<T> {

    @Override
    public String toString() {
        return Utils.toCommaSeparatedList(toArray());
    }

    public static class CSVUnsignedIntegerFourBytes extends CSV<UnsignedVariableInteger.UnsignedIntegerFourBytes> {
    }
}
