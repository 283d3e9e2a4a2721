package org.cynovel.support.model;

/**
 * A renderer's transport state, from GetTransportInfo.
 */
public class TransportInfo {

    public enum TransportState {
        STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM
    }

    public final TransportState currentTransportState;

    /**
     * A state that UDA's AVTransport does not name is CUSTOM.
     */
    public TransportInfo(String currentTransportState) {
        TransportState state = TransportState.CUSTOM;
        for (TransportState s : TransportState.values())
            if (s.name().equals(currentTransportState)) state = s;
        this.currentTransportState = state;
    }
}
