/*
 * Turns the text of SSDP and GENA header values into typed objects and back again. A caller picks
 * a Type and calls newInstance. That builds each candidate class with its no-argument constructor,
 * passes it the trimmed text through setString, and keeps the first one that does not throw; any
 * exception counts as "not this form". The parsed result sits in the shared value field, and
 * getString writes it back, through String.valueOf unless a subclass overrides it. Some USN and NT
 * forms are told apart only by the order of classes in Type, so that order matters.
 */
package org.cynovel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cynovel.model.ServerClientTokens;
import org.cynovel.model.types.SoapActionType;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UDN;

/**
 * A typed UPnP header value: each subclass reads one form of header text (setString, which throws
 * IllegalArgumentException on any other form) and writes it back (getString).
 */
public abstract class UpnpHeader<T> {

    /**
     * Set either by a subclass constructor or by setString; it stays null for a header made with a
     * no-argument constructor until something is parsed into it.
     */
    protected T value;

    public T getValue() {
        return value;
    }

    /**
     * Implementations throw IllegalArgumentException when the text is not their form.
     * NumberFormatException counts, being a subclass. This is how newInstance rejects a candidate.
     */
    public abstract void setString(String s);

    public String getString() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * The header of the given class read from the text, or null when the text is not of its form.
     */
    public static <H extends UpnpHeader<?>> H newInstance(Class<H> c, String s) {
        // Reflection needs an accessible no-argument constructor on the class passed here; a class
        // without one yields null, as does any parse failure, since every exception is caught.
        try {
            H h = c.getDeclaredConstructor().newInstance();
            // The text is trimmed here, so no setString has to cope with surrounding whitespace; a
            // null s throws NullPointerException, which is caught and gives null.
            h.setString(s.trim());
            return h;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first of the type's header classes that reads the text, or null.
     */
    @SuppressWarnings("unchecked")
    public static UpnpHeader<?> newInstance(Type type, String s) {
        // Classes are tried in the order listed for the type, and the first that parses wins. For
        // USN "uuid:abc::upnp:rootdevice", USNRootDeviceHeader is tried before DeviceUSNHeader,
        // and UDNHeader, listed last, refuses any text containing "::".
        for (Class<?> c : type.headerTypes) {
            UpnpHeader<?> h = newInstance((Class<UpnpHeader<?>>) c, s);
            if (h != null) return h;
        }
        return null;
    }

    /**
     * The headers that UDA names, with their HTTP names and the classes that may stand for each.
     */
    public enum Type {
        USN("USN", USNRootDeviceHeader.class, DeviceUSNHeader.class, ServiceUSNHeader.class, UDNHeader.class),
        NT("NT", RootDeviceHeader.class, UDNHeader.class, DeviceTypeHeader.class, ServiceTypeHeader.class, NTEventHeader.class),
        NTS("NTS", NTSHeader.class),
        ST("ST", STAllHeader.class, RootDeviceHeader.class, UDNHeader.class, DeviceTypeHeader.class, ServiceTypeHeader.class),
        MAN("MAN", MANHeader.class),
        MX("MX", MXHeader.class),
        HOST("HOST", HostHeader.class),
        SERVER("SERVER", ServerHeader.class),
        LOCATION("LOCATION", LocationHeader.class),
        /**
         * The constant name and the HTTP name differ here: the max-age value travels in
         * CACHE-CONTROL.
         */
        MAX_AGE("CACHE-CONTROL", MaxAgeHeader.class),
        EXT("EXT", EXTHeader.class),
        EXT_IFACE_MAC("X-IFACE-MAC", InterfaceMacHeader.class),
        CONTENT_TYPE("CONTENT-TYPE", ContentTypeHeader.class),
        SOAPACTION("SOAPACTION", SoapActionHeader.class),
        CALLBACK("CALLBACK", CallbackHeader.class),
        TIMEOUT("TIMEOUT", TimeoutHeader.class),
        SID("SID", SubscriptionIdHeader.class),
        SEQ("SEQ", EventSequenceHeader.class);

        public final String httpName;
        /**
         * Read directly by the outer class's newInstance; it holds the very array given to the
         * constructor.
         */
        private final Class<?>[] headerTypes;

        Type(String httpName, Class<?>... headerTypes) {
            this.httpName = httpName;
            this.headerTypes = headerTypes;
        }

        /**
         * True when c is one of the listed classes or a subclass of one.
         */
        public boolean isValidHeaderType(Class<?> c) {
            for (Class<?> t : headerTypes)
                if (t.isAssignableFrom(c)) return true;
            return false;
        }
    }

    /**
     * A header whose value is its text; with a fixed text, only that text is read.
     */
    static class StringHeader extends UpnpHeader<String> {
        /**
         * When non-null, this is the only text accepted, compared ignoring case; null lets any
         * text through.
         */
        private final String fixed;

        StringHeader(String fixed, String value) {
            this.fixed = fixed;
            this.value = value;
        }

        @Override
        public void setString(String s) {
            if (fixed != null && !fixed.equalsIgnoreCase(s))
                throw new IllegalArgumentException("Not " + fixed + ": " + s);
            // The text is stored as given, so "SSDP:ALL" is kept in upper case even though it
            // matched "ssdp:all".
            value = s;
        }
    }

    public static class STAllHeader extends StringHeader {
        public STAllHeader() {
            super("ssdp:all", "ssdp:all");
        }
    }

    public static class RootDeviceHeader extends StringHeader {
        public RootDeviceHeader() {
            super("upnp:rootdevice", "upnp:rootdevice");
        }
    }

    public static class NTEventHeader extends StringHeader {
        public NTEventHeader() {
            super("upnp:event", "upnp:event");
        }
    }

    public static class EXTHeader extends StringHeader {
        public EXTHeader() {
            // No fixed text, so any text, the empty string included, is read; the default value is
            // the empty string.
            super(null, "");
        }
    }

    public static class HostHeader extends StringHeader {
        public HostHeader() {
            // The default is the SSDP multicast address and port; parsing still accepts any text.
            super(null, "239.255.255.250:1900");
        }
    }

    public static class ServerHeader extends StringHeader {
        public ServerHeader() {
            // The default is built from the os.name system property each time a header is
            // constructed.
            super(null, new ServerClientTokens(System.getProperty("os.name")).toString());
        }
    }

    public static class NTSHeader extends StringHeader {
        public NTSHeader() {
            // Without a value, getString gives "null" through String.valueOf until setString or
            // the other constructor supplies one.
            this(null);
        }

        public NTSHeader(String value) {
            super(null, value);
        }
    }

    public static class SubscriptionIdHeader extends StringHeader {
        public SubscriptionIdHeader() {
            this(null);
        }

        public SubscriptionIdHeader(String value) {
            super(null, value);
        }
    }

    /**
     * MAN, written quoted as UDA asks: "ssdp:discover".
     */
    public static class MANHeader extends StringHeader {
        public MANHeader() {
            this(null);
        }

        public MANHeader(String value) {
            super(null, value);
        }

        @Override
        public void setString(String s) {
            // Every double quote is removed, not just the outer pair, so "\"ssdp:discover\""
            // becomes ssdp:discover, and getString adds the quotes back.
            value = s.replace("\"", "");
        }

        @Override
        public String getString() {
            return "\"" + value + "\"";
        }
    }

    public static class ContentTypeHeader extends StringHeader {
        public static final String DEFAULT_CONTENT_TYPE = "text/xml";
        public static final String DEFAULT_CONTENT_TYPE_UTF8 = "text/xml; charset=\"utf-8\"";

        public ContentTypeHeader() {
            this(DEFAULT_CONTENT_TYPE_UTF8);
        }

        public ContentTypeHeader(String value) {
            super(null, value);
        }

        /**
         * text/xml, with no charset or UTF-8.
         */
        public boolean isUDACompliantXML() {
            // Case, quotes and spaces are dropped before comparing. text/xml; charset="UTF-8"
            // becomes text/xml;charset=utf-8 and passes, while another media type or charset
            // fails.
            String v = value.toLowerCase(Locale.US).replace("\"", "").replace(" ", "");
            return v.equals("text/xml") || v.equals("text/xml;charset=utf-8");
        }
    }

    public static class MXHeader extends UpnpHeader<Integer> {
        public MXHeader() {
        }

        public MXHeader(int seconds) {
            value = seconds;
        }

        @Override
        public void setString(String s) {
            // Non-numeric text, or a number outside the int range, throws NumberFormatException,
            // which newInstance treats as not an MX header.
            value = Integer.parseInt(s);
        }
    }

    /**
     * CACHE-CONTROL: "max-age=seconds" (other directives beside it are skipped).
     */
    public static class MaxAgeHeader extends UpnpHeader<Integer> {
        /**
         * The match is case-insensitive and may sit anywhere in the text, so "no-cache,
         * max-age=1800" yields 1800.
         */
        private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

        public MaxAgeHeader() {
        }

        public MaxAgeHeader(int seconds) {
            value = seconds;
        }

        @Override
        public void setString(String s) {
            Matcher m = MAX_AGE.matcher(s);
            if (!m.find()) throw new IllegalArgumentException("No max-age: " + s);
            // A digit run too long for an int throws NumberFormatException here.
            value = Integer.parseInt(m.group(1));
        }

        @Override
        public String getString() {
            return "max-age=" + value;
        }
    }

    /**
     * TIMEOUT: "Second-n" or "Second-infinite" (Integer.MAX_VALUE).
     */
    public static class TimeoutHeader extends UpnpHeader<Integer> {
        public TimeoutHeader() {
        }

        public TimeoutHeader(int seconds) {
            value = seconds;
        }

        @Override
        public void setString(String s) {
            // The "Second-" prefix is matched over its 7 characters ignoring case; text shorter
            // than 7 characters fails the match and throws.
            if (!s.regionMatches(true, 0, "Second-", 0, 7)) throw new IllegalArgumentException(s);
            s = s.substring(7);
            // "Second-1800" gives 1800 and "second-INFINITE" gives Integer.MAX_VALUE; anything
            // else after the prefix must parse as an int.
            value = s.equalsIgnoreCase("infinite") ? Integer.MAX_VALUE : Integer.parseInt(s);
        }

        @Override
        public String getString() {
            // Integer.MAX_VALUE is written as "Second-infinite", so a parsed "Second-2147483647"
            // also comes back as infinite.
            return "Second-" + (value == Integer.MAX_VALUE ? "infinite" : value);
        }
    }

    public static class EventSequenceHeader extends UpnpHeader<Long> {
        public EventSequenceHeader() {
        }

        public EventSequenceHeader(long seq) {
            value = seq;
        }

        @Override
        public void setString(String s) {
            // Parsed as a long rather than an int; non-numeric text throws NumberFormatException.
            value = Long.parseLong(s);
        }
    }

    public static class LocationHeader extends UpnpHeader<URL> {
        public LocationHeader() {
        }

        public LocationHeader(URL url) {
            value = url;
        }

        @Override
        public void setString(String s) {
            try {
                value = new URL(s);
            } catch (MalformedURLException e) {
                // Wrapped so that a bad URL fails like every other setString, with
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * CALLBACK: one or more "&lt;url&gt;".
     */
    public static class CallbackHeader extends UpnpHeader<List<URL>> {
        @Override
        public void setString(String s) {
            List<URL> urls = new ArrayList<>();
            Matcher m = Pattern.compile("<([^>]*)>").matcher(s);
            // One malformed URL rejects the whole header, and value keeps what it held before.
            try {
                while (m.find()) urls.add(new URL(m.group(1)));
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
            // Text with no bracketed group at all is rejected rather than giving an empty list.
            if (urls.isEmpty()) throw new IllegalArgumentException("No callback URL: " + s);
            value = urls;
        }

        @Override
        public String getString() {
            StringBuilder sb = new StringBuilder();
            // URLs are written back to back, with nothing between the closing and opening
            // brackets.
            for (URL url : value) sb.append('<').append(url).append('>');
            return sb.toString();
        }
    }

    /**
     * A MAC address, "01:23:45:67:89:ab".
     */
    public static class InterfaceMacHeader extends UpnpHeader<byte[]> {
        public InterfaceMacHeader() {
        }

        public InterfaceMacHeader(byte[] mac) {
            value = mac;
        }

        @Override
        public void setString(String s) {
            // Colons and hyphens both separate, so "01-23-45-67-89-ab" and "01:23:45:67:89:ab"
            // read alike. The array gets one byte per part, however many parts there are.
            String[] parts = s.split("[:-]");
            byte[] mac = new byte[parts.length];
            // Each part is read as hex and cast to a byte, so "ab" (171) becomes -85; a part that
            // is not hex throws NumberFormatException.
            for (int i = 0; i < parts.length; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
            value = mac;
        }

        @Override
        public String getString() {
            StringBuilder sb = new StringBuilder();
            // %02x prints a negative byte as its unsigned value, so -85 is written "ab". The
            // output is lower-case and colon-separated whatever separator was read.
            for (byte b : value) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            return sb.toString();
        }
    }

    public static class SoapActionHeader extends UpnpHeader<SoapActionType> {
        public SoapActionHeader() {
        }

        public SoapActionHeader(SoapActionType value) {
            this.value = value;
        }

        @Override
        public void setString(String s) {
            value = SoapActionType.valueOf(s);
        }

        @Override
        public String getString() {
            return "\"" + value + "\"";
        }
    }

    /**
     * "uuid:id" alone.
     */
    public static class UDNHeader extends UpnpHeader<UDN> {
        public UDNHeader() {
        }

        public UDNHeader(UDN udn) {
            value = udn;
        }

        @Override
        public void setString(String s) {
            // Text containing "::" is refused, so a full USN offered to this class is not read as
            // a bare UDN.
            if (!s.startsWith("uuid:") || s.contains("::")) throw new IllegalArgumentException("Not a UDN: " + s);
            value = UDN.valueOf(s);
        }
    }

    /**
     * "uuid:id::upnp:rootdevice".
     */
    public static class USNRootDeviceHeader extends UpnpHeader<UDN> {
        /**
         * 17 characters: the "::" separator plus the 15 of "upnp:rootdevice".
         */
        private static final String ROOT = "::upnp:rootdevice";

        public USNRootDeviceHeader() {
        }

        public USNRootDeviceHeader(UDN udn) {
            value = udn;
        }

        @Override
        public void setString(String s) {
            if (!s.startsWith("uuid:") || !s.endsWith(ROOT)) throw new IllegalArgumentException("Not a root USN: " + s);
            // "uuid:abc::upnp:rootdevice" loses its last 17 characters, leaving "uuid:abc" for
            // UDN.valueOf.
            value = UDN.valueOf(s.substring(0, s.length() - ROOT.length()));
        }

        @Override
        public String getString() {
            // Restores the suffix, so a parsed header writes back the form it read.
            return value + ROOT;
        }
    }

    public static class DeviceTypeHeader extends UpnpHeader<TypeBase.DeviceType> {
        public DeviceTypeHeader() {
        }

        public DeviceTypeHeader(TypeBase.DeviceType type) {
            value = type;
        }

        @Override
        public void setString(String s) {
            value = TypeBase.DeviceType.valueOf(s);
        }
    }

    public static class ServiceTypeHeader extends UpnpHeader<TypeBase.ServiceType> {
        public ServiceTypeHeader() {
        }

        public ServiceTypeHeader(TypeBase.ServiceType type) {
            value = type;
        }

        @Override
        public void setString(String s) {
            value = TypeBase.ServiceType.valueOf(s);
        }
    }

    /**
     * A UDN with a type, as a USN "uuid:id::type" names them.
     */
    public static class NamedType<T extends TypeBase> {
        public final UDN udn;
        public final T type;

        NamedType(UDN udn, T type) {
            this.udn = udn;
            this.type = type;
        }

        @Override
        public String toString() {
            // This is what the USN headers' inherited getString writes, rebuilding the
            // "uuid:id::type" form they read.
            return udn + "::" + type;
        }
    }

    public static class NamedDeviceType extends NamedType<TypeBase.DeviceType> {
        public NamedDeviceType(UDN udn, TypeBase.DeviceType type) {
            super(udn, type);
        }
    }

    public static class NamedServiceType extends NamedType<TypeBase.ServiceType> {
        public NamedServiceType(UDN udn, TypeBase.ServiceType type) {
            super(udn, type);
        }
    }

    private static String[] splitUSN(String s) {
        // Splits at the first "::" only; everything after it, including any further "::", becomes
        // the type text.
        int i = s.indexOf("::");
        if (!s.startsWith("uuid:") || i < 0) throw new IllegalArgumentException("Not a USN: " + s);
        // "uuid:abc::urn:x:device:y:1" gives "uuid:abc" and "urn:x:device:y:1".
        return new String[]{s.substring(0, i), s.substring(i + 2)};
    }

    public static class DeviceUSNHeader extends UpnpHeader<NamedDeviceType> {
        public DeviceUSNHeader() {
        }

        public DeviceUSNHeader(UDN udn, TypeBase.DeviceType type) {
            value = new NamedDeviceType(udn, type);
        }

        @Override
        public void setString(String s) {
            String[] p = splitUSN(s);
            // A root-device USN would also reach here if offered; the USN list puts
            // USNRootDeviceHeader first, so newInstance matches that form before this class is
            // tried.
            value = new NamedDeviceType(UDN.valueOf(p[0]), TypeBase.DeviceType.valueOf(p[1]));
        }
    }

    public static class ServiceUSNHeader extends UpnpHeader<NamedServiceType> {
        public ServiceUSNHeader() {
        }

        public ServiceUSNHeader(UDN udn, TypeBase.ServiceType type) {
            value = new NamedServiceType(udn, type);
        }

        @Override
        public void setString(String s) {
            String[] p = splitUSN(s);
            value = new NamedServiceType(UDN.valueOf(p[0]), TypeBase.ServiceType.valueOf(p[1]));
        }
    }
}
