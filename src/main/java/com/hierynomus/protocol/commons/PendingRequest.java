/*
 * A one-shot hand-off between the thread waiting for an SMB2 response and the thread that receives
 * it. deliver or deliverError stores the outcome under the object lock and wakes waiters; get
 * returns or throws it, waiting at most once.
 */
package com.hierynomus.protocol.commons;

import com.hierynomus.mssmb2.SMB2Packet;
import com.hierynomus.smbj.transport.TransportException;

import java.io.IOException;

public class PendingRequest {
    private SMB2Packet val;
    private IOException pendingEx;

    public synchronized void deliver(SMB2Packet val) {
        this.val = val;
        notifyAll();
    }

    public synchronized void deliverError(IOException e) {
        pendingEx = e;
        notifyAll();
    }

    public synchronized SMB2Packet get(int timeoutSeconds) throws IOException {
        try {
            // A delivered error is checked before the packet, so it wins when both are set.
            if (pendingEx != null) throw pendingEx;
            else if (val != null) return val;

            // Seconds are turned into milliseconds, e.g. 30 becomes 30000, and 0 waits with no
            // limit. Waking with neither field set is reported as a timeout.
            wait(timeoutSeconds * 1000);

            if (pendingEx != null) throw pendingEx;
            else if (val == null) throw new IOException("Timeout expired");

            return val;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the interruption in a
            // TransportException.
            Thread.currentThread().interrupt();
            throw new TransportException(e);
        }
    }
}
