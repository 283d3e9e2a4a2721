package org.cynovel.model.meta;

import org.cynovel.model.types.UDN;

/**
 * A device's UDN and how long, in seconds, its announcement stays valid.
 */
public class DeviceIdentity {

    public final UDN udn;
    public final int maxAgeSeconds;

    public DeviceIdentity(UDN udn, int maxAgeSeconds) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Override
    public String toString() {
        return udn + " (max-age " + maxAgeSeconds + ")";
    }
}
