package org.cynovel.model.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.cynovel.UpnpHeader;

/**
 * Headers read and written as typed UPnP header values.
 */
public class UpnpHeaders extends Headers {

    public UpnpHeaders(boolean normalizeNames) {
        super(normalizeNames);
    }

    public UpnpHeaders(InputStream is) throws IOException {
        super(is);
    }

    public void add(UpnpHeader.Type type, UpnpHeader<?> header) {
        add(type.httpName, header.getString());
    }

    public String getFirstHeaderString(UpnpHeader.Type type) {
        return getFirstHeader(type.httpName);
    }

    /**
     * The first value of the type as the first of its header classes that reads it, or null.
     */
    public UpnpHeader<?> getFirstHeader(UpnpHeader.Type type) {
        String s = getFirstHeader(type.httpName);
        return s == null ? null : UpnpHeader.newInstance(type, s);
    }

    /**
     * The first value of the type read as the given class, or null when absent or of another form.
     */
    public <H extends UpnpHeader<?>> H getFirstHeader(UpnpHeader.Type type, Class<H> c) {
        String s = getFirstHeader(type.httpName);
        return s == null ? null : UpnpHeader.newInstance(c, s);
    }

    public boolean isContentTypeMissingOrText() {
        String ct = getFirstHeader(UpnpHeader.Type.CONTENT_TYPE.httpName);
        return ct == null || ct.trim().toLowerCase(Locale.US).startsWith("text/");
    }

    /**
     * The charset parameter of Content-Type, or null.
     */
    public String getContentTypeCharset() {
        String ct = getFirstHeader(UpnpHeader.Type.CONTENT_TYPE.httpName);
        int i = ct == null ? -1 : ct.toLowerCase(Locale.US).indexOf("charset=");
        return i < 0 ? null : ct.substring(i + 8).split(";")[0].replace("\"", "").trim();
    }
}
