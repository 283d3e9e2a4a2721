/*
 * Builds AVTransport action invocations for a renderer, each filling its named inputs in the
 * constructor. Every action carries the InstanceID as a ui4. The two query actions override
 * success to turn output strings into PositionInfo or TransportInfo and pass the result to
 * received, which callers implement.
 */
package org.cynovel.support.avtransport;

import org.cynovel.UpnpService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.UnsignedVariableInteger;
import org.cynovel.support.model.PositionInfo;
import org.cynovel.support.model.TransportInfo;

/**
 * The AVTransport actions that a control point sends to a renderer.
 */
public abstract class AVTransport {

    /**
     * An action on one instance (InstanceID) of the service.
     */
    public abstract static class AVTransportActionInvocation extends org.cynovel.model.action.ActionInvocation {
        protected AVTransportActionInvocation(UpnpService upnpService, Service service, String actionName, int instanceId) {
            super(upnpService, service, actionName);
            // Wrapped as a ui4, so a negative instanceId makes the constructor throw
            // IllegalArgumentException.
            setInput("InstanceID", new UnsignedVariableInteger.UnsignedIntegerFourBytes(instanceId));
        }
    }

    public abstract static class SetAVTransportURI extends AVTransportActionInvocation {
        public SetAVTransportURI(UpnpService upnpService, Service service, int instanceId, String uri, String metadata) {
            super(upnpService, service, "SetAVTransportURI", instanceId);
            setInput("CurrentURI", uri);
            setInput("CurrentURIMetaData", metadata);
        }
    }

    public abstract static class Play extends AVTransportActionInvocation {
        public Play(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "Play", instanceId);
            // Speed is always "1", normal playback speed.
            setInput("Speed", "1");
        }
    }

    public static class Stop extends AVTransportActionInvocation {
        public Stop(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "Stop", instanceId);
        }

        /**
         * An empty success makes Stop the only concrete action here, so it can be sent without
         * writing a subclass.
         */
        @Override
        protected void success() {
        }
    }

    /**
     * Seeks to a track time (REL_TIME) given in milliseconds.
     */
    public abstract static class Seek extends AVTransportActionInvocation {
        public Seek(UpnpService upnpService, Service service, int instanceId, int msec) {
            super(upnpService, service, "Seek", instanceId);
            // Integer division drops any part below a whole second.
            int s = msec / 1000;
            setInput("Unit", "REL_TIME");
            // Hours are neither wrapped nor padded: 3,725,500 ms gives s = 3725 and the target
            // 1:02:05.
            setInput("Target", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        }
    }

    public abstract static class GetPositionInfo extends AVTransportActionInvocation {
        public GetPositionInfo(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "GetPositionInfo", instanceId);
        }

        @Override
        protected void success() {
            // Both outputs are read as strings and passed to PositionInfo, the duration first and
            // then the relative time.
            received(new PositionInfo(getOutputString("TrackDuration"), getOutputString("RelTime")));
        }

        protected abstract void received(PositionInfo positionInfo);
    }

    public abstract static class GetTransportInfo extends AVTransportActionInvocation {
        public GetTransportInfo(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "GetTransportInfo", instanceId);
        }

        @Override
        protected void success() {
            // Only CurrentTransportState is read from the outputs.
            received(new TransportInfo(getOutputString("CurrentTransportState")));
        }

        protected abstract void received(TransportInfo transportInfo);
    }
}
