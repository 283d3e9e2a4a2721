package org.cynovel.model.message;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * The base class of messages: a set of headers and either a body as a string or a body
 * as a byte array.
 */
public abstract class UpnpMessage {

    public final UpnpHeaders headers;

    /**
     * setBody keeps at most one of bodyString and bodyData non-null. Where both are set, the
     * string takes precedence.
     */
    private String bodyString;
    public byte[] bodyData;

    /**
     * Copy constructor.
     */
    UpnpMessage(UpnpMessage source) {
        // The headers object and the body array are shared with the source, so header changes on
        // one message show in the other.
        this.headers = source.headers;
        this.bodyString = source.bodyString;
        this.bodyData = source.bodyData;
    }

    UpnpMessage(boolean normalizeHeaderNames) {
        this(normalizeHeaderNames, (String) null);
    }

    protected UpnpMessage(UpnpHeaders headers) {
        this.headers = headers;
    }

    private UpnpMessage(boolean normalizeHeaderNames, String body) {
        this.headers = new UpnpHeaders(normalizeHeaderNames);
        this.bodyString = body;
    }

    protected UpnpMessage(boolean normalizeHeaderNames, byte[] body) {
        this.headers = new UpnpHeaders(normalizeHeaderNames);
        this.bodyData = body;
    }

    public void setBody(String string) {
        this.bodyString = string;
        this.bodyData = null;
    }

    public void setBody(byte[] body) {
        this.bodyData = body;
        this.bodyString = null;
    }

    public void setBodyCharacters(byte[] characterData) throws UnsupportedEncodingException {
        String cs = headers.getContentTypeCharset();
        // UTF-8 is used when Content-Type names no charset, and an unknown charset name throws.
        if (cs == null) cs = "UTF-8";
        setBody(new String(characterData, cs));
    }

    public boolean hasBody() {
        return bodyString != null || bodyData != null;
    }

    public String getBodyString() {
        try {
            String bodyString;
            if (this.bodyString != null) {
                bodyString = this.bodyString;
                // Strip a leading byte order mark
                if (!bodyString.isEmpty() && bodyString.charAt(0) == '\uFEFF') {
                    bodyString = bodyString.substring(1);
                }
            } else if (bodyData != null) {
                bodyString = new String(bodyData, "UTF-8");
            } else
                bodyString = null;

            return bodyString;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] getBodyBytes() {
        try {
            // A string body is always encoded as UTF-8, whatever charset Content-Type declares.
            return bodyString != null ? bodyString.getBytes("UTF-8") : bodyData;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Is the <em>character</em> body of this message empty?
     *
     * @return True if there is no string body, or if the string body is empty.
     */
    public boolean isBodyEmptyString() {
        // A message holding only a byte body also counts as empty here.
        return TextUtils.isEmpty(bodyString);
    }

    public String toString() {
        String s = headers.toString();
        if (bodyString != null) {
            s += "\n" + bodyString;
        }
        return s;
    }

}
