/*
 * Holds a device's unique identifier without its "uuid:" prefix, and prints it with the prefix.
 */
package org.cynovel.model.types;

/**
 * A unique device name, "uuid:identifier".
 */
public final class UDN {

    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Reads "uuid:identifier" (or a bare identifier).
     */
    public static UDN valueOf(String s) {
        s = s.trim();
        // Only one prefix is stripped, so "uuid:abc" and "abc" give equal UDNs. "uuid:" alone
        // leaves nothing and is refused on the next line.
        if (s.startsWith("uuid:")) s = s.substring(5);
        if (s.isEmpty()) throw new IllegalArgumentException("Empty UDN");
        return new UDN(s);
    }

    public String getIdentifierString() {
        return identifier;
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
