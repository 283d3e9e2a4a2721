/*
 * Parses, prints and compares UDA device and service type URNs. One pattern serves both kinds, and
 * each subclass fixes its own kind, so ServiceType.valueOf refuses a device URN. Equality and
 * hashing both use the printed URN, which keeps them consistent.
 */
package org.cynovel.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UDA device or service type, "urn:namespace:device|service:type:version".
 */
public abstract class TypeBase {

    /**
     * Groups: 1 namespace, 2 kind, 3 type name, 4 version digits; the namespace and type name
     * cannot contain a colon.
     */
    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):(device|service):([^:]+):(\\d+)");
    public static final String UPNP_NAMESPACE = "schemas-upnp-org";

    public final String namespace;
    public final String type;
    public final int version;
    private final String kind;

    TypeBase(String kind, String namespace, String type, int version) {
        this.kind = kind;
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    static Matcher match(String kind, String s) {
        // Null becomes an empty string, so null or blank input fails the match with
        // IllegalArgumentException. Surrounding whitespace is ignored.
        Matcher m = PATTERN.matcher(s == null ? "" : s.trim());
        if (!m.matches() || !m.group(2).equals(kind))
            throw new IllegalArgumentException("Not a " + kind + " type: " + s);
        return m;
    }

    /**
     * True when the given type has the same namespace and name and a version that this one reaches.
     */
    public boolean implementsVersion(TypeBase t) {
        // Example: MediaRenderer version 2 implements version 1, but version 1 does not implement
        // version 2. A null argument gives false.
        return t != null && namespace.equals(t.namespace) && type.equals(t.type) && version >= t.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":" + kind + ":" + type + ":" + version;
    }

    @Override
    public boolean equals(Object o) {
        // The kind is part of the printed URN, so a device type and a service type with the same
        // name and version are never equal.
        return o instanceof TypeBase && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static class DeviceType extends TypeBase {
        public DeviceType(String type) {
            this(UPNP_NAMESPACE, type, 1);
        }

        public DeviceType(String namespace, String type, int version) {
            super("device", namespace, type, version);
        }

        public static DeviceType valueOf(String s) {
            Matcher m = match("device", s);
            // A version too large for an int makes Integer.parseInt throw NumberFormatException.
            return new DeviceType(m.group(1), m.group(3), Integer.parseInt(m.group(4)));
        }
    }

    public static class ServiceType extends TypeBase {
        public ServiceType(String type) {
            this(UPNP_NAMESPACE, type, 1);
        }

        public ServiceType(String namespace, String type, int version) {
            super("service", namespace, type, version);
        }

        public static ServiceType valueOf(String s) {
            Matcher m = match("service", s);
            return new ServiceType(m.group(1), m.group(3), Integer.parseInt(m.group(4)));
        }
    }
}
