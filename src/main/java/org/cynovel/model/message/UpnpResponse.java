/*
 * Models an HTTP status line as a code, a reason phrase and a minor version, with an enum of the
 * statuses used by name. A Status supplies both code and phrase. The other constructors take them
 * as given and default to HTTP/1.1.
 */
package org.cynovel.model.message;

/**
 * A status line: code, reason phrase and HTTP minor version.
 */
public class UpnpResponse {

    public enum Status {
        OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
        PRECONDITION_FAILED(412, "Precondition Failed"), UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
        INTERNAL_SERVER_ERROR(500, "Internal Server Error"), NOT_IMPLEMENTED(501, "Not Implemented");

        public final int statusCode;
        public final String statusMessage;

        Status(int statusCode, String statusMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }
    }

    public final int httpMinorVersion;
    public final int statusCode;
    public final String statusMessage;

    public UpnpResponse(Status status) {
        this(status.statusCode, status.statusMessage);
    }

    public UpnpResponse(int statusCode, String statusMessage) {
        this(1, statusCode, statusMessage);
    }

    public UpnpResponse(int httpMinorVersion, int statusCode, String statusMessage) {
        this.httpMinorVersion = httpMinorVersion;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * A status of 300 or more.
     */
    public boolean isFailed() {
        // Redirects count as failed too: 302 fails, while 200 and 204 do not.
        return statusCode >= 300;
    }

    @Override
    public String toString() {
        // For example "412 Precondition Failed"; the HTTP version is not part of the text.
        return statusCode + " " + statusMessage;
    }
}
