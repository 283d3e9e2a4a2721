/*
 * An IOException subtype for transport-level failures, built from either a cause or a message.
 */
package com.hierynomus.smbj.transport;

import java.io.IOException;

public class TransportException extends IOException {
    public TransportException(Throwable ioe) {
        super(ioe);
    }

    public TransportException(String s) {
        super(s);
    }
}
