/*
 * Pairs an HTTP status (resp) with the headers and body held by UpnpMessage, either parsed from a
 * reply or built with a default OK status.
 */
package org.cynovel.model.message;

/**
 * An HTTP response message with its status line and headers.
 */
public class HttpResponseMessage extends UpnpMessage {

    public final UpnpResponse resp;

    /**
     * Copy constructor.
     */
    public HttpResponseMessage(HttpResponseMessage source) {
        super(source);
        resp = source.resp;
    }

    public HttpResponseMessage() {
        super(true);
        // With no status given, the response defaults to OK.
        this.resp = new UpnpResponse(UpnpResponse.Status.OK);
    }

    public HttpResponseMessage(UpnpResponse r) {
        super(true);
        this.resp = r;
    }

    public String toString() {
        String s = "";
        // The status line comes first, then a blank line, then the headers and any string body.
        if (resp != null) s += resp.toString() + "\n";
        s += "\n";
        s += super.toString();
        return s;
    }
}
