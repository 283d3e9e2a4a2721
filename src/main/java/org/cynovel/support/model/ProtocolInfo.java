package org.cynovel.support.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cynovel.Utils;

/**
 * A protocol info, "protocol:network:contentFormat:additionalInfo", e.g. "http-get:*:audio/mpeg:*".
 */
public class ProtocolInfo {

    final public String protocol;
    final public String network;
    final public String contentFormat;
    /**
     * "*" when the parsed string has no fourth field.
     */
    final public String additionalInfo;

    public ProtocolInfo(String s) throws Utils.InvalidValueException {
        String[] f = s == null ? new String[0] : s.trim().split(":", 4);
        if (f.length < 3)
            throw new Utils.InvalidValueException("Can't parse ProtocolInfo string: " + s);
        protocol = f[0];
        network = f[1];
        contentFormat = f[2];
        additionalInfo = f.length == 4 ? f[3] : "*";
    }

    @Override
    public String toString() {
        return protocol + ":" + network + ":" + contentFormat + ":" + additionalInfo;
    }

    /**
     * A protocol info whose additional info holds DLNA parameters, "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01".
     */
    public static class DLNAProtocolInfo extends ProtocolInfo {

        /**
         * The DLNA parameters by name, in their order; empty for "*".
         */
        final public Map<String, String> attributes = new LinkedHashMap<>();

        public DLNAProtocolInfo(String s) throws Utils.InvalidValueException {
            super(s);
            for (String a : additionalInfo.split(";")) {
                String[] kv = a.split("=", 2);
                if (kv.length == 2)
                    attributes.put(kv[0].trim(), kv[1].trim());
            }
        }
    }
}
