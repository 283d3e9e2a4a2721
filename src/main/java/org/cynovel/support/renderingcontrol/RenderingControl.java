/*
 * Models rendering-control actions as action invocations. Each nested class names its action in
 * the shared base constructor, which also sets the Channel input to Master, and then adds its own
 * inputs. On success, the Get classes read one output argument and pass it to an abstract received
 * callback that the caller implements. SetVolume ignores success, and SetMute does not override
 * it. The Channel enum maps channel names to constants.
 */
package org.cynovel.support.renderingcontrol;

import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.UnsignedVariableInteger;
import org.cynovel.support.avtransport.AVTransport;

public abstract class RenderingControl {

    public abstract static class GetMute extends BaseActionInvocation {

        public GetMute(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "GetMute", instanceId);
        }

        @Override
        protected final void success() {
            // The CurrentMute output is cast to Boolean and unboxed for the callback.
            received((Boolean) getOutputValue("CurrentMute"));
        }

        public abstract void received(boolean currentMute);
    }

    public abstract static class SetMute extends BaseActionInvocation {

        public SetMute(UpnpService upnpService, Service service, int instanceId, boolean desiredMute) {
            super(upnpService, service, "SetMute", instanceId);
            setInput("DesiredMute", desiredMute);
        }

    }

    public abstract static class GetVolume extends BaseActionInvocation {

        public GetVolume(UpnpService upnpService, Service service, int instanceId) {
            super(upnpService, service, "GetVolume", instanceId);
        }

        @Override
        protected final void success() {
            int currentVolume = 0;
            // The flag keeps received outside the try block, so an exception thrown by the
            // callback is not reported as a parse failure.
            boolean ok = true;
            try {
                currentVolume = Integer.valueOf(getOutputString("CurrentVolume"));
            } catch (Exception e) {
                // On an unparsable value, such as a non-numeric string, the error is stored,
                // failure is signalled and received is skipped.
                setFailure(new Utils.ActionException("Can't parse ProtocolInfo response: " + e.getMessage(), e));
                failure(null);
                ok = false;
            }
            if (ok)
                received(currentVolume);
        }

        public abstract void received(int currentVolume);
    }

    public static class SetVolume extends BaseActionInvocation {

        public SetVolume(UpnpService upnpService, Service service, int instanceId, int newVolume) {
            super(upnpService, service, "SetVolume", instanceId);
            // The volume is sent wrapped as a two-byte unsigned integer.
            setInput("DesiredVolume", new UnsignedVariableInteger.UnsignedIntegerTwoBytes(newVolume));
        }

        @Override
        protected void success() {
        }
    }

    private static abstract class BaseActionInvocation extends AVTransport.AVTransportActionInvocation {

        BaseActionInvocation(UpnpService upnpService, Service service, String actionName, int instanceId) {
            super(upnpService, service, actionName, instanceId);
            // Every action here targets the Master channel, and no other channel is ever sent.
            setInput("Channel", Channel.Master.name);
        }
    }

    /**
     * AV channels supported
     */
    public enum Channel {
        Master("Master"), LF("LF"), RF("RF"), CF("CF"), LFE("LFE"), LS("LS"), RS("RS"), LFC("LFC"), RFC("RFC"),
        SD("SD"), SL("SL"), SR("SR"), T("T");

        public final String name;

        Channel(String n) {
            name = n;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Finds the exact, case-sensitive name by a linear scan: "LF" returns LF, while "lf" or an
         * unknown name throws IllegalArgumentException.
         */
        public static Channel getChannel(String channelName) {
            for (Channel c : values()) {
                if (c.name.equals(channelName))
                    return c;
            }
            throw new IllegalArgumentException("Unsupported audio channel: " + channelName);
        }
    }
}
