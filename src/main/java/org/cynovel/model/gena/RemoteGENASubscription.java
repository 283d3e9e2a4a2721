package org.cynovel.model.gena;

import java.util.List;

import org.cynovel.Utils;
import org.cynovel.model.state.StateVariableValue;

/**
 * This control point's subscription to a remote service's events: the HTTP server hands it each event
 * (or the error of one it could not read).
 */
public abstract class RemoteGENASubscription {

    public final String subscriptionId;

    protected RemoteGENASubscription(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public abstract void receive(long sequence, List<StateVariableValue> values);

    public abstract void invalidMessage(Utils.UnsupportedDataException ex);
}
