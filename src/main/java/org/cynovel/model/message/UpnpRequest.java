/*
 * Models an HTTP request line for UPnP messages, with a method enum that maps each constant to its
 * wire name. A request without a target URI prints "*" in its place.
 */
package org.cynovel.model.message;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A request line: method, URI and HTTP minor version.
 */
public class UpnpRequest {

    public enum Method {
        /**
         * MSEARCH's wire name is "M-SEARCH", which is why the wire name is kept apart from the
         * constant name.
         */
        GET("GET"), POST("POST"), NOTIFY("NOTIFY"), MSEARCH("M-SEARCH"), SUBSCRIBE("SUBSCRIBE"),
        UNSUBSCRIBE("UNSUBSCRIBE"), UNKNOWN("UNKNOWN");

        public final String httpName;

        Method(String httpName) {
            this.httpName = httpName;
        }

        /**
         * Matches ignoring case. An unknown or null name gives UNKNOWN instead of throwing.
         */
        public static Method getByHttpName(String name) {
            for (Method m : values())
                if (m.httpName.equalsIgnoreCase(name)) return m;
            return UNKNOWN;
        }

        @Override
        public String toString() {
            return httpName;
        }
    }

    public final int httpMinorVersion;
    public final Method method;
    public final URI uri;

    public UpnpRequest(Method method) {
        this(1, method);
    }

    public UpnpRequest(int httpMinorVersion, Method method) {
        this.httpMinorVersion = httpMinorVersion;
        this.method = method;
        // With no target, toString prints "*", e.g. "M-SEARCH * HTTP/1.1".
        this.uri = null;
    }

    public UpnpRequest(Method method, URI uri) {
        this.httpMinorVersion = 1;
        this.method = method;
        this.uri = uri;
    }

    public UpnpRequest(Method method, URL url) {
        this(method, toURI(url));
    }

    /**
     * A URL that is not valid as a URI surfaces as an unchecked IllegalArgumentException wrapping
     * the URISyntaxException.
     */
    private static URI toURI(URL url) {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getHttpMethodName() {
        return method.httpName;
    }

    @Override
    public String toString() {
        return method + " " + (uri != null ? uri : "*") + " HTTP/1." + httpMinorVersion;
    }
}
