package org.cynovel.model.gena;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cynovel.UpnpService;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.LocalService;
import org.cynovel.model.meta.StateVariable;
import org.cynovel.model.state.StateVariableValue;

/**
 * A control point's subscription to the events of a local service: its id, duration, callback URLs,
 * event sequence and the evented values to send.
 */
public abstract class LocalGENASubscription {

    private static final int DEFAULT_DURATION_SECONDS = 1800;

    public final LocalService service;
    public final List<URL> callbackURLs;
    public final Map<String, StateVariableValue> currentValues = new LinkedHashMap<>();
    private final String subscriptionId = "uuid:" + UUID.randomUUID();
    private int durationSeconds;
    private long sequence;

    protected LocalGENASubscription(UpnpService upnpService, LocalService service, int requestedDurationSeconds,
                                    List<URL> callbackURLs) {
        this.service = service;
        this.callbackURLs = callbackURLs;
        setSubscriptionDuration(requestedDurationSeconds);
    }

    /**
     * A requested duration of 0 or less (none given) gives the default.
     */
    public void setSubscriptionDuration(int requestedSeconds) {
        durationSeconds = requestedSeconds <= 0 ? DEFAULT_DURATION_SECONDS : requestedSeconds;
    }

    public int getActualDurationSeconds() {
        return durationSeconds;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public synchronized long getCurrentSequence() {
        return sequence;
    }

    /**
     * UDA: the sequence wraps from 4294967295 to 1, never back to 0.
     */
    public synchronized void incrementSequence() {
        sequence = sequence == 0xffffffffL ? 1 : sequence + 1;
    }

    /**
     * Takes the service's evented variables, at their default values, as the initial event.
     */
    public void registerOnService() {
        for (StateVariable v : service.getStateVariables())
            if (v.sendEvents) currentValues.put(v.name, new StateVariableValue(v, v.type.defaultValue));
        established();
    }

    public void end() {
        currentValues.clear();
    }

    protected abstract void failed(UpnpResponse responseStatus, Exception exception, String defaultMsg);

    protected abstract void established();

    protected abstract void eventReceived();
}
