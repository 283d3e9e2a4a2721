package org.cynovel.model;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where a local device's descriptor is served: the HTTP URL of a path on the server's address.
 */
public class Location {

    public final URL url;

    public Location(NetworkAddress address, String path) throws MalformedURLException {
        url = new URL("http", address.address.getHostAddress(), address.port, path);
    }

    public static class LocationWithMac extends Location {
        public final byte[] hardwareAddress;

        public LocationWithMac(NetworkAddress.NetworkAddressWithMac address, String path) throws MalformedURLException {
            super(address, path);
            hardwareAddress = address.hardwareAddress;
        }
    }
}
