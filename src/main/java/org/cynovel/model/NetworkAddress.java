package org.cynovel.model;

import java.net.InetAddress;

/**
 * The address and port where the HTTP server listens.
 */
public class NetworkAddress {

    public final InetAddress address;
    public final int port;

    public NetworkAddress(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * The same, with the interface's hardware address (or null).
     */
    public static class NetworkAddressWithMac extends NetworkAddress {
        public final byte[] hardwareAddress;

        public NetworkAddressWithMac(InetAddress address, int port, byte[] hardwareAddress) {
            super(address, port);
            this.hardwareAddress = hardwareAddress;
        }
    }
}
