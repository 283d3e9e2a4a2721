/*
 * Runs the SSDP side of UPnP discovery on one chosen IPv4 interface. enable() picks the interface
 * and starts three transports: a multicast receiver on port 1900, an HTTP stream server and a
 * unicast datagram socket. disable() stops them again, both under the same fair write lock. Every
 * datagram received by either socket thread goes through processDatagram, which parses the start
 * line and headers, then dispatches NOTIFY and MSEARCH requests and responses. Alive notifications
 * and search responses for unknown devices start a thread that fetches device and service
 * descriptors over HTTP and adds the result to the registry, while search requests start a thread
 * that answers for matching local devices after a random delay. The volatile enabled flag is read
 * without the lock by these threads, so work begun before disable() stops early.
 */
package org.cynovel.transport;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.cynovel.UpnpHeader;
import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.Location;
import org.cynovel.model.NetworkAddress;
import org.cynovel.model.message.Headers;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.message.OutgoingDatagramMessage;
import org.cynovel.model.message.UpnpHeaders;
import org.cynovel.model.message.UpnpMessage;
import org.cynovel.model.message.UpnpRequest;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.DeviceIdentity;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UDN;
import org.cynovel.registry.Registry;
import org.cynovel.transport.spi.StreamServer;

/**
 * The core of the UPnP network communications.
 * <p>
 * The router updates the {@link org.cynovel.registry.Registry} when new devices
 * are discovered or disconnected, based on incoming notification and search
 * response messages (SSDP). It also answers search messages for all matching
 * local devices in turn.
 * </p>
 */
public abstract class Router {

    /**
     * Size of the buffer allocated for each received datagram; a DatagramPacket drops any bytes
     * beyond its buffer, so a longer message reaches the parser truncated to this length.
     */
    private static final int maxDatagramBytes = 640;
    /**
     * getByName on a numeric address literal only checks its format, and any UnknownHostException
     * is rethrown unchecked.
     */
    private static InetAddress getMulticastGroup() {
        try {
            return InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fair read/write lock: enable and disable take the write side, while address queries and
     * datagram sends take the read side, so no send runs on a DatagramIO that disable is closing.
     */
    private final ReentrantReadWriteLock routerLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = routerLock.readLock();
    /**
     * Exposed to subclasses, unlike the read side.
     */
    protected final Lock writeLock = routerLock.writeLock();

    public final UpnpService upnpService;
    /**
     * Volatile because the socket threads and descriptor threads read it without the lock to drop
     * work once the router is disabled.
     */
    private volatile boolean enabled;
    private SsdpReceiver ssdpReceiver;

    private StreamServer streamServer;
    /**
     * Set during interface selection in enable and cleared in disable; getNetworkAddress reads it
     * without the lock, so callers can see null.
     */
    private volatile Inet4Address streamServerAddress;

    private DatagramIO datagramIO;
    /**
     * URLs whose descriptor retrieval is under way; guarded by its own monitor, not by routerLock,
     * and emptied as each retrieval thread ends.
     */
    private final Set<URL> activeDescriptorRetrievals = new HashSet<>();

    public Router(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /*
     * Picks a non-loopback IPv4 address of a wlan interface (or of the first eth
     * interface if there is no wlan one) and starts the SSDP, HTTP and datagram
     * transports on it.
     */
    public boolean enable() throws InterruptedException, NoNetworkException {
        // The lock is taken before the try, so the finally only unlocks a lock this call holds.
        Utils.lock(writeLock);
        try {
            // A second enable while running does nothing and reports false.
            if (enabled)
                return false;

            try {

                NetworkInterface ni = null;
                try {
                    Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
                    // Scans every address of every interface. A wlan interface with a non-loopback
                    // IPv4 address always wins, while an eth one is taken only while nothing is
                    // chosen yet. So with eth0 and wlan0 both up, wlan0 is used whichever is
                    // listed first, and with two wlan addresses the last one seen wins.
                    while (intfs.hasMoreElements()) {
                        NetworkInterface netInterface = intfs.nextElement();
                        List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
                        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                            InetAddress address = interfaceAddress.getAddress();
                            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                String name = netInterface.getName();
                                name = name.toLowerCase(Locale.US);
                                if (name.startsWith("wlan") || (name.startsWith("eth") && ni == null)) {
                                    ni = netInterface;
                                    // Assigned together with ni, so the address the datagram
                                    // socket binds to always belongs to the interface the SSDP
                                    // receiver joins on.
                                    streamServerAddress = (Inet4Address) address;
                                }

                            }
                        }
                    }
                } catch (SocketException e) {
                }
                // A SocketException during the scan is swallowed; if nothing was picked before it,
                // ni stays null and enabling ends here.
                if (ni == null)
                    throw new NoNetworkException("No usable network interface and/or addresses available");

                // Start the UDP listener
                enabled = true;
                // If joining the group fails, the receiver's constructor closes its own socket and
                // the IOException leads to disable below.
                ssdpReceiver = new SsdpReceiver(ni);
                // From here datagrams can reach processDatagram, whose enabled check already
                // passes.
                ssdpReceiver.start();

                // Start the HTTP Server
                streamServer = new StreamServer(this);
                // The stream server's localPort is the port that getActiveNetworkAddress reports.
                streamServer.start();

                // Start the datagram I/O
                datagramIO = new DatagramIO(streamServerAddress);
                // Binds to the chosen IPv4 address on a port the system picks.
                datagramIO.start();

            } catch (NoNetworkException ex) {
                // NoNetworkException is an IOException, so it is caught first to reach the caller
                // instead of becoming a false return.
                throw ex;
            } catch (IOException ex) {
                // Because enabled was set to true before the transports started, disable passes
                // its early check and stops those already running; the write lock is reentrant, so
                // this nested call does not block.
                disable();
                ex.printStackTrace();
                return false;
            }
        } finally {
            writeLock.unlock();
        }
        // Reached only after all three transports started.
        return true;
    }

    /**
     * Stops the stream server, the SSDP receiver and the datagram socket in that order. Closing
     * the sockets makes their blocked receive calls throw SocketException, which ends their
     * threads. Returns false when already disabled.
     */
    public boolean disable() throws InterruptedException {
        Utils.lock(writeLock);
        try {
            if (!enabled) return false;

            // Stop the HTTP Server
            if (streamServer != null)
                streamServer.stop();
            streamServer = null;

            // Stop the UDP listener
            if (ssdpReceiver != null) {
                ssdpReceiver.close();
                ssdpReceiver = null;

            }

            if (datagramIO != null) {
                datagramIO.close();
                datagramIO = null;
            }

            // Cleared before enabled drops, so getNetworkAddress returns null once disable
            // returns.
            streamServerAddress = null;
            enabled = false;
            return true;

        } finally {
            writeLock.unlock();
        }
    }

    public void shutdown() throws InterruptedException {
        // Same as disable, with its boolean result dropped.
        disable();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the MAC of the interface holding this address, or null when no interface is found,
     * it has no hardware address, or anything is thrown.
     */
    private static byte[] getHardwareAddress(Inet4Address inetAddress) {
        byte[] hardwareAddress = null;
        try {
            NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);
            if (iface != null)
                hardwareAddress = iface.getHardwareAddress();
        } catch (Throwable e) {
        }
        return hardwareAddress;
    }

    /**
     * Returns null while disabled; otherwise pairs the chosen IPv4 address with the stream
     * server's local port, both read under the read lock so disable cannot clear them midway.
     */
    public NetworkAddress getActiveNetworkAddress() throws InterruptedException {
        Utils.lock(readLock);
        try {
            if (!enabled || streamServer == null)
                return null;
            return new NetworkAddress(
                    streamServerAddress,
                    streamServer.localPort
            );
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Same as getActiveNetworkAddress plus the interface MAC, which may be null.
     */
    public NetworkAddress.NetworkAddressWithMac getActiveNetworkAddressWithMac() throws InterruptedException {
        Utils.lock(readLock);
        try {
            if (!enabled || streamServer == null)
                return null;
            byte[] hardwareAddress = getHardwareAddress(streamServerAddress);
            return new NetworkAddress.NetworkAddressWithMac(
                    streamServerAddress,
                    streamServer.localPort,
                    hardwareAddress
            );
        } finally {
            readLock.unlock();
        }
    }

    public Inet4Address getNetworkAddress() {
        return streamServerAddress;
    }


    /**
     * True while at least one descriptor retrieval thread has not finished.
     */
    public boolean isRetrieving() {
        synchronized (activeDescriptorRetrievals) {
            return !activeDescriptorRetrievals.isEmpty();
        }
    }

    /**
     * Takes the UDN from the first USN header that parses as a root device, plain UDN, device or
     * service USN, tried in that order. Returns null when none does, and the callers then ignore
     * the message.
     */
    private static UDN getUDN(UpnpHeaders headers) {
        UpnpHeader<UDN> udnHeader;
        udnHeader = headers.getFirstHeader(
                UpnpHeader.Type.USN,
                UpnpHeader.USNRootDeviceHeader.class
        );
        if (udnHeader != null)
            return udnHeader.getValue();
        udnHeader = headers.getFirstHeader(
                UpnpHeader.Type.USN,
                UpnpHeader.UDNHeader.class
        );
        if (udnHeader != null)
            return udnHeader.getValue();
        UpnpHeader<UpnpHeader.NamedDeviceType> dudnHeader = headers.getFirstHeader(
                UpnpHeader.Type.USN,
                UpnpHeader.DeviceUSNHeader.class
        );
        if (dudnHeader != null)
            return dudnHeader.getValue().udn;
        UpnpHeader<UpnpHeader.NamedServiceType> sudnHeader = headers.getFirstHeader(
                UpnpHeader.Type.USN,
                UpnpHeader.ServiceUSNHeader.class
        );
        return (sudnHeader != null ? sudnHeader.getValue().udn : null);
    }

    /**
     * Returns the max-age value, or -1 when the header is absent or has no value; -1 later blocks
     * descriptor retrieval.
     */
    private static int getMaxAge(UpnpHeaders headers) {
        UpnpHeader.MaxAgeHeader maxAgeHeader = headers.getFirstHeader(
                UpnpHeader.Type.MAX_AGE, UpnpHeader.MaxAgeHeader.class
        );
        if (maxAgeHeader != null) {
            Integer maxAge = maxAgeHeader.getValue();
            if (maxAge != null)
                return maxAge;
        }
        return -1;
    }

    /**
     * Null when there is no LOCATION header.
     */
    private static URL getLocationURL(UpnpHeaders headers) {
        UpnpHeader.LocationHeader locationHeader = headers.getFirstHeader(
                UpnpHeader.Type.LOCATION, UpnpHeader.LocationHeader.class
        );
        return (locationHeader != null ? locationHeader.getValue() : null);
    }

    /**
     * Raw MAC bytes from the EXT_IFACE_MAC header, or null when absent.
     */
    private static byte[] getInterfaceMacHeader(UpnpHeaders headers) {
        UpnpHeader.InterfaceMacHeader macHeader = headers.getFirstHeader(
                UpnpHeader.Type.EXT_IFACE_MAC, UpnpHeader.InterfaceMacHeader.class
        );
        return (macHeader != null ? macHeader.getValue() : null);
    }

    /**
     * Starts at most one retrieval per descriptor URL at a time. It starts none for an identity
     * whose max age is -1, that is, one announced without a usable max-age header.
     */
    private void retrieveDeviceDescriptor(DeviceIdentity rdId, URL descriptorURL, byte[] interfaceMacAddress) {
        if (rdId.maxAgeSeconds != -1) {
            synchronized (activeDescriptorRetrievals) {
                // If this URL is pending retrieval (in another thread); else it is marked pending
                // now, under the same lock, so a second announcement cannot start another one
                if (!activeDescriptorRetrievals.add(descriptorURL)) {
                    // Give that thread some time to complete!
                    return;
                }

            }

            RetrieveRemoteDescriptors rd = new RetrieveRemoteDescriptors(
                    rdId,
                    descriptorURL,
                    interfaceMacAddress
            );
            // Runs on its own thread, so the socket thread that received the announcement goes
            // back to receiving at once.
            rd.start();
        }
    }

    /**
     * Handles NOTIFY: an ssdp:alive with a LOCATION refreshes a known device or starts a retrieval
     * for an unknown one. An ssdp:byebye removes the remote device. Any other or missing NTS
     * value, or a message without a UDN, is ignored.
     */
    private void handleReceivingNotification(UpnpHeaders headers) {
        UDN udn = getUDN(headers);
        if (udn != null) {
            URL descriptorURL = getLocationURL(headers);
            DeviceIdentity rdId = new DeviceIdentity(udn, getMaxAge(headers));
            String ntsHeader = headers.getFirstHeader(UpnpHeader.Type.NTS.httpName);
            if ("ssdp:alive".equals(ntsHeader)) {
                if (descriptorURL != null) {
                    // If this device is already in the Registry, update, and then don't retrieve it...
                    if (!upnpService.registry.update(rdId)) {
                        retrieveDeviceDescriptor(rdId, descriptorURL, Router.getInterfaceMacHeader(headers));
                    }
                }
            } else if ("ssdp:byebye".equals(ntsHeader)) {
                // Removal needs only the UDN; LOCATION and max age play no part for byebye.
                upnpService.registry.removeRemoteDevice(udn);
            }
        }
    }

    /**
     * A response counts as a search response only when ST and USN are non-empty and EXT is
     * present; EXT may be empty, as its value is only checked for null.
     */
    private static boolean isSearchResponseMessage(UpnpHeaders headers) {
        String st = headers.getFirstHeaderString(UpnpHeader.Type.ST);
        String usn = headers.getFirstHeaderString(UpnpHeader.Type.USN);
        String ext = headers.getFirstHeaderString(UpnpHeader.Type.EXT);
        return !TextUtils.isEmpty(st)
                && !TextUtils.isEmpty(usn)
                && ext != null;

    }

    /**
     * Same flow as an ssdp:alive notification, applied to responses that pass
     * isSearchResponseMessage; responses without a UDN or LOCATION are dropped.
     */
    private void handleReceivingSearchResponse(UpnpHeaders headers) {
        if (!isSearchResponseMessage(headers)) return;
        UDN udn = getUDN(headers);
        if (udn != null) {
            URL descriptorURL = getLocationURL(headers);
            if (descriptorURL != null) {
                DeviceIdentity rdId = new DeviceIdentity(udn, getMaxAge(headers));
                // If this device is already in the Registry, update, and then don't retrieve it...
                if (!upnpService.registry.update(rdId)) {
                    retrieveDeviceDescriptor(rdId, descriptorURL, Router.getInterfaceMacHeader(headers));
                }
            }
        }

    }

    /**
     * True only when MAN parses as a MANHeader whose value is exactly ssdp:discover.
     */
    private static boolean isMANSSDPDiscover(UpnpHeaders headers) {
        UpnpHeader.MANHeader manHeader = headers.getFirstHeader(
                UpnpHeader.Type.MAN, UpnpHeader.MANHeader.class
        );
        return (manHeader != null && manHeader.getValue().equals("ssdp:discover"));
    }

    /**
     * Answers an MSEARCH only when MAN is ssdp:discover and both ST and MX are present; replies
     * are built on a separate thread so the receiving thread is not held by the MX delay.
     */
    private void handleReceivingSearch(IncomingDatagramMessage msg, UpnpHeaders headers) {
        if (!isMANSSDPDiscover(headers)) return;

        UpnpHeader<?> searchTarget = headers.getFirstHeader(UpnpHeader.Type.ST);
        if (searchTarget != null) {
            UpnpHeader.MXHeader mxHeader = headers.getFirstHeader(
                    UpnpHeader.Type.MX, UpnpHeader.MXHeader.class
            );
            if (mxHeader != null) {
                int mx = mxHeader.getValue().intValue();
                // Keeps MX from 1 to 120 and uses 3 otherwise: MX 0 or 200 becomes 3, MX 5 stays
                // 5. The value must stay positive because Random.nextInt rejects a zero bound.
                mx = mx > 120 || mx <= 0 ? 3 : mx;
                try {
                    // Read before the thread starts; null means the router is disabled, and then
                    // the search goes unanswered.
                    NetworkAddress.NetworkAddressWithMac activeAddress = getActiveNetworkAddressWithMac();
                    if (activeAddress != null) {
                        new ReceivingSearch(msg, searchTarget, activeAddress, mx).start();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the first line split on spaces, then the headers from the rest of the buffer. Does
     * nothing while disabled. Any exception, from parsing or from the handlers called below,
     * becomes UnsupportedDataException, which both receive loops skip. A start line with too few
     * tokens or a non-numeric status ends up there too.
     */
    private void processDatagram(DatagramPacket datagram) throws Utils.UnsupportedDataException {
        if (!enabled) return;

        try {
            // Get the message
            ByteArrayInputStream is = new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength());

            String[] startLine = Headers.readLine(is).split(" ");

            UpnpHeaders headers = new UpnpHeaders(is);

            if (startLine[0].startsWith("HTTP/1.")) {
                // Process response
                int minorVersion = startLine[0].toUpperCase(Locale.US).equals("HTTP/1.1") ? 1 : 0;
                UpnpResponse upnpResponse = new UpnpResponse(minorVersion, Integer.valueOf(startLine[1]), startLine[2]);
                receivedDatagramMessage(datagram, headers, upnpResponse);
            } else {
                // Process request
                int minorVersion = startLine[2].toUpperCase(Locale.US).equals("HTTP/1.1") ? 1 : 0;
                UpnpRequest upnpRequest = new UpnpRequest(minorVersion, UpnpRequest.Method.getByHttpName(startLine[0]));
                receivedDatagramMessage(datagram, headers, upnpRequest);
            }

        } catch (Exception ex) {
            throw new Utils.UnsupportedDataException("Could not parse headers: " + ex.getMessage(), ex);
        }
    }

    /**
     * Wraps the headers with the sender's address and port, which a search reply is sent back to,
     * and routes by message kind. NOTIFY and MSEARCH requests have handlers, other request methods
     * are ignored, and every response is treated as a possible search response.
     */
    private void receivedDatagramMessage(DatagramPacket datagram, UpnpHeaders headers, Object op) {

        IncomingDatagramMessage msg = new IncomingDatagramMessage(
                datagram.getAddress(),
                datagram.getPort(),
                headers
        );

        if (op instanceof UpnpRequest) {
            UpnpRequest req = (UpnpRequest) op;
            switch (req.method) {
                case NOTIFY:
                    handleReceivingNotification(headers);
                    break;
                case MSEARCH:
                    handleReceivingSearch(msg, headers);
                    break;
            }
        } else if (op instanceof UpnpResponse) {
            handleReceivingSearchResponse(headers);
        } else {
            throw new AssertionError(); // Can't happen
        }
    }

    /**
     * Sends through the datagram socket under the read lock; while disabled the request is
     * silently dropped.
     */
    public void sendDatagramRequest(OutgoingDatagramMessage msg, UpnpRequest r) throws InterruptedException {
        Utils.lock(readLock);
        try {
            if (datagramIO != null)
                datagramIO.sendRequest(msg, r);
        } finally {
            readLock.unlock();
        }
    }


    /**
     * Responds to a MSEARCH message after a random delay of up to MX seconds,
     * sending the matching local devices back to the source address.
     */
    private class ReceivingSearch extends Thread {
        final IncomingDatagramMessage msg;
        final UpnpHeader<?> searchTarget;
        /**
         * Address captured when the search arrived, used for every LOCATION in the replies even if
         * the router changes state during the delay.
         */
        final NetworkAddress.NetworkAddressWithMac activeStreamServer;
        /**
         * MX in seconds, already limited to 1..120 by handleReceivingSearch.
         */
        final int waitTime;

        ReceivingSearch(IncomingDatagramMessage msg, UpnpHeader<?> st, NetworkAddress.NetworkAddressWithMac activeStreamServer, int mx) {
            super("ReceivingSearch");
            this.msg = msg;
            this.searchTarget = st;
            this.activeStreamServer = activeStreamServer;
            this.waitTime = mx;
        }

        /**
         * Builds one unicast reply to the searcher's address and port with the device's max age,
         * its descriptor URL and the given ST and USN pair, then sends it under the read lock. If
         * the router was disabled meanwhile, datagramIO is null and nothing is sent.
         */
        private void sendResponse(IncomingDatagramMessage request, Location.LocationWithMac location, Device device, UpnpHeader<?> st, UpnpHeader<?> usn) throws InterruptedException {
            OutgoingDatagramMessage msg = new OutgoingDatagramMessage(request.sourceAddress, request.sourcePort);
            msg.headers.add(UpnpHeader.Type.MAX_AGE, new UpnpHeader.MaxAgeHeader(device.identity.maxAgeSeconds));
            msg.headers.add(UpnpHeader.Type.LOCATION, new UpnpHeader.LocationHeader(location.url));
            msg.headers.add(UpnpHeader.Type.SERVER, new UpnpHeader.ServerHeader());
            msg.headers.add(UpnpHeader.Type.EXT, new UpnpHeader.EXTHeader());
            // The MAC header is added only when the system property is exactly "true" and the
            // interface MAC was found.
            if ("true".equals(System.getProperty("org.cynovel.network.announceMACAddress")) && location.hardwareAddress != null) {
                msg.headers.add(UpnpHeader.Type.EXT_IFACE_MAC, new UpnpHeader.InterfaceMacHeader(location.hardwareAddress));
            }
            msg.headers.add(UpnpHeader.Type.ST, st);
            msg.headers.add(UpnpHeader.Type.USN, usn);

            Utils.lock(readLock);
            try {
                if (datagramIO != null) {
                    datagramIO.sendResponse(msg, new UpnpResponse(UpnpResponse.Status.OK));
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * One reply per service type, with ST the type and USN combining the device UDN and that
         * type.
         */
        private void sendOutgoingSearchResponseServiceType(IncomingDatagramMessage request, Location.LocationWithMac location, Device device, TypeBase.ServiceType serviceType) throws InterruptedException {
            sendResponse(request,
                    location,
                    device,
                    new UpnpHeader.ServiceTypeHeader(serviceType),
                    new UpnpHeader.ServiceUSNHeader(device.identity.udn, serviceType)
            );

        }

        /**
         * ST names the root device and USN the device UDN in root form.
         */
        private void sendOutgoingSearchResponseRootDevice(IncomingDatagramMessage request, Location.LocationWithMac location, Device device) throws InterruptedException {
            sendResponse(request,
                    location,
                    device,
                    new UpnpHeader.RootDeviceHeader(),
                    new UpnpHeader.USNRootDeviceHeader(device.identity.udn)
            );
        }

        /**
         * ST and USN both carry the plain UDN.
         */
        private void sendOutgoingSearchResponseUDN(IncomingDatagramMessage request, Location.LocationWithMac location, Device device) throws InterruptedException {
            sendResponse(request,
                    location,
                    device,
                    new UpnpHeader.UDNHeader(device.identity.udn),
                    new UpnpHeader.UDNHeader(device.identity.udn)
            );
        }

        /**
         * ST is the device type and USN the UDN paired with that type.
         */
        private void sendOutgoingSearchResponseDeviceType(IncomingDatagramMessage request, Location.LocationWithMac location, Device device) throws InterruptedException {
            sendResponse(request,
                    location,
                    device,
                    new UpnpHeader.DeviceTypeHeader(device.type),
                    new UpnpHeader.DeviceUSNHeader(device.identity.udn, device.type)
            );
        }

        /**
         * Builds the descriptor URL for this device on the captured address from the namespace's
         * path. A malformed URL surfaces as IllegalArgumentException, which run does not catch, so
         * the thread ends.
         */
        private Location.LocationWithMac getDescriptorLocation(NetworkAddress.NetworkAddressWithMac addr, Device device) {
            try {
                return new Location.LocationWithMac(addr, upnpService.namespace.getDescriptorPathString(device));
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Devices without discovery options are advertised; only options with advertised false
         * hide a device from searches.
         */
        private boolean isAdvertisementDisabled(Device device) {
            Registry.DiscoveryOptions options = upnpService.registry.getDiscoveryOptions(device.identity.udn);
            return options != null && !options.advertised;
        }

        /**
         * Sends the root reply only for root devices, then the UDN and device type replies, so a
         * root device gets three messages and a non-root one two.
         */
        private void sendDeviceMessages(IncomingDatagramMessage msg, Device device, NetworkAddress.NetworkAddressWithMac addr) throws InterruptedException {
            Location.LocationWithMac loc = getDescriptorLocation(addr, device);
            if (device.isRoot())
                sendOutgoingSearchResponseRootDevice(msg, loc, device);
            sendOutgoingSearchResponseUDN(msg, loc, device);
            sendOutgoingSearchResponseDeviceType(msg, loc, device);
        }

        @Override
        public void run() {
            // Waits a random 0 to MX*1000-1 ms before replying, for example 0 to 2999 ms for MX 3.
            int sleepTime = new Random().nextInt(waitTime * 1000);
            try {
                Thread.sleep(sleepTime);
                // Local devices are read after the delay, so devices added or removed meanwhile
                // are reflected.
                Collection<Device> localDevices = upnpService.registry.getLocalDevices();
                NetworkAddress.NetworkAddressWithMac addr = activeStreamServer;
                // For an all-targets search, each advertised device gets its device replies, those
                // of its embedded devices, and one reply per type from findServiceTypes. A root
                // device with no embedded devices whose findServiceTypes returns two types yields
                // 3 + 2 = 5 datagrams.
                if (searchTarget instanceof UpnpHeader.STAllHeader) {
                    for (Device dev : localDevices) {
                        if (isAdvertisementDisabled(dev)) continue;
                        sendDeviceMessages(msg, dev, addr);
                        // Embedded devices are answered whenever their parent is advertised, each
                        // with its own descriptor location.
                        if (dev.embeddedDevices != null) {
                            for (Device embeddedDevice : dev.findEmbeddedDevices())
                                sendDeviceMessages(msg, embeddedDevice, addr);
                        }
                        // Service-type replies use the outer device's UDN and location for every
                        // type returned.
                        for (TypeBase.ServiceType serviceType : dev.findServiceTypes())
                            sendOutgoingSearchResponseServiceType(msg, getDescriptorLocation(addr, dev), dev, serviceType);
                    }
                } else if (searchTarget instanceof UpnpHeader.RootDeviceHeader) {
                    for (Device dev : localDevices) {
                        if (isAdvertisementDisabled(dev)) continue;
                        sendOutgoingSearchResponseRootDevice(msg, getDescriptorLocation(addr, dev), dev);
                    }
                } else if (searchTarget instanceof UpnpHeader.UDNHeader) {
                    // Only a device with exactly the searched UDN is answered, and only when
                    // advertised.
                    Device dev = upnpService.registry.getLocalDevice(((UDN) searchTarget.getValue()), false);
                    if (dev != null && !isAdvertisementDisabled(dev))
                        sendOutgoingSearchResponseUDN(msg, getDescriptorLocation(addr, dev), dev);
                } else if (searchTarget instanceof UpnpHeader.DeviceTypeHeader) {
                    TypeBase.DeviceType deviceType = (TypeBase.DeviceType) searchTarget.getValue();
                    // The registry does the type match; each matching advertised device gets one
                    // reply.
                    Collection<Device> devices = upnpService.registry.getLocalDevices(deviceType);
                    for (Device dev : devices) {
                        if (isAdvertisementDisabled(dev)) continue;
                        sendOutgoingSearchResponseDeviceType(msg, getDescriptorLocation(addr, dev), dev);
                    }
                } else if (searchTarget instanceof UpnpHeader.ServiceTypeHeader) {
                    TypeBase.ServiceType serviceType = (TypeBase.ServiceType) searchTarget.getValue();
                    // Same as the device type case: the registry selects devices offering this
                    // service type.
                    for (Device dev : upnpService.registry.getLocalDevices(serviceType)) {
                        if (isAdvertisementDisabled(dev)) continue;
                        sendOutgoingSearchResponseServiceType(msg, getDescriptorLocation(addr, dev), dev, serviceType);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during the delay or a send ends the thread without further replies.
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens on the SSDP multicast group 239.255.255.250:1900 on the
     * given network interface.
     */
    private class SsdpReceiver extends IoBase {

        private final NetworkInterface multicastInterface;
        private final InetSocketAddress multicastAddress;

        /**
         * Opens a multicast socket on port 1900 and joins the group on the interface chosen by
         * enable.
         */
        SsdpReceiver(NetworkInterface ni) throws IOException {
            super("SSDP", new MulticastSocket(1900));
            multicastInterface = ni;
            InetAddress group = Router.getMulticastGroup();
            multicastAddress = new InetSocketAddress(group, 1900);
            try {
                socket.setReuseAddress(true);
                // Datagrams arriving while processDatagram runs on this same thread queue in this
                // receive buffer.
                socket.setReceiveBufferSize(32768);
                socket.joinGroup(multicastAddress, multicastInterface);
            } catch (IOException e) {
                // this receiver is never made, so nothing else would close its socket
                socket.close();
                throw e;
            }
        }

        /**
         * Leaves the group before closing, and only while the socket is still open, so a second
         * close does nothing. A failed leave is printed and the socket is still closed.
         */
        @Override
        synchronized void close() {
            if (!socket.isClosed()) {
                try {
                    socket.leaveGroup(multicastAddress, multicastInterface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.close();
            }
        }

        /**
         * Receives into a fresh buffer each time and handles each datagram on this thread before
         * the next receive. Closing the socket ends the loop through SocketException, and
         * unparseable data is skipped. Any other IOException from receive ends the thread as a
         * RuntimeException.
         */
        public void run() {
            while (true) {
                try {
                    byte[] buf = new byte[maxDatagramBytes];
                    DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                    socket.receive(datagram);
                    processDatagram(datagram);
                } catch (SocketException ex) {
                    // Expected on close() of the socket while waiting for datagram
                    try {
                        if (!socket.isClosed())
                            socket.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return;
                } catch (Utils.UnsupportedDataException ex) {
                    // Unparseable datagrams are ignored
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Base for the two socket threads: holds the socket that each run loop reads and that close
     * shuts.
     */
    private abstract static class IoBase extends Thread {

        final MulticastSocket socket;

        IoBase(String name, MulticastSocket ms) {
            super(name);
            this.socket = ms;
        }

        /**
         * Synchronized and guarded by isClosed, so repeated calls from disable only close the
         * socket once.
         */
        synchronized void close() {
            if (!socket.isClosed())
                socket.close();
        }

    }


    /**
     * Sends unicast datagram messages, listens for all UDP unicast traffic.
     */
    private class DatagramIO extends IoBase {

        /**
         * Time to live set on outgoing multicast datagrams from this socket.
         */
        private static final int timeToLive = 4;

        /**
         * Binds to the chosen IPv4 address on a system-picked port; the same socket sends requests
         * and responses and receives whatever is sent back to that port.
         */
        DatagramIO(Inet4Address bindAddress) throws RuntimeException, IOException {
            super("Datagram IO", new MulticastSocket(new InetSocketAddress(bindAddress, 0)));
            socket.setTimeToLive(timeToLive);
            socket.setReceiveBufferSize(262144); // 256kb
        }

        /**
         * Same receive loop as SsdpReceiver, so datagrams arriving on this socket go through the
         * same processDatagram dispatch.
         */
        public void run() {
            while (true) {
                try {
                    byte[] buf = new byte[maxDatagramBytes];
                    DatagramPacket datagram = new DatagramPacket(buf,
                            buf.length);
                    socket.receive(datagram);
                    processDatagram(datagram);
                } catch (SocketException ex) {
                    // Expected on close() of the socket while waiting for datagram
                    try {
                        if (!socket.isClosed())
                            socket.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return;
                } catch (Utils.UnsupportedDataException ex) {
                    // Unparseable datagrams are ignored
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Writes the start line, the headers and an empty line as US-ASCII into one datagram to
         * the message's destination. Errors are swallowed or printed, not thrown, so a failed send
         * is lost without the caller knowing.
         */
        private void sendBase(OutgoingDatagramMessage message, String statusLine) {
            StringBuilder sb = new StringBuilder();
            sb.append(statusLine);
            sb.append(message.headers.toString());
            sb.append("\r\n"); // Before content there is an empty line
            String text = sb.toString();
            try {
                byte[] data = text.getBytes("US-ASCII");
                DatagramPacket datagram =
                        new DatagramPacket(
                                data,
                                data.length,
                                message.destinationAddress,
                                message.destinationPort
                        );

                socket.send(datagram);
            } catch (SocketException e) {
                // Expected when the datagram IO has been closed
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        synchronized void sendRequest(OutgoingDatagramMessage message, UpnpRequest r) {
            // Produces a request line of the form "<method> * HTTP/1.<minor>" ended by CRLF.
            sendBase(message, r.getHttpMethodName() + " * HTTP/1." + r.httpMinorVersion + "\r\n");

        }

        synchronized void sendResponse(OutgoingDatagramMessage message, UpnpResponse r) {
            // Produces "HTTP/1.<minor> <code> <message>" ended by CRLF.
            sendBase(message, "HTTP/1." + r.httpMinorVersion + " "
                    + r.statusCode + " " + r.statusMessage + "\r\n");
        }

    }

    /**
     * Received message plus the sender's address and port, which search replies are addressed to.
     */
    private static final class IncomingDatagramMessage extends UpnpMessage {
        final InetAddress sourceAddress;
        final int sourcePort;

        IncomingDatagramMessage(InetAddress sourceAddress, int sourcePort, UpnpHeaders headers) {
            super(headers);
            this.sourceAddress = sourceAddress;
            this.sourcePort = sourcePort;
        }

    }

    /**
     * Downloads the device and service descriptors from the given URL and
     * registers the described device.
     * <p>
     * This is started as a separate thread. It removes the given URL, which
     * retrieveDeviceDescriptor added, from the activeDescriptorRetrievals set of this router.
     * </p>
     */
    private class RetrieveRemoteDescriptors extends Thread {

        private final DeviceIdentity identity;
        private final URL descriptorURL;
        private final byte[] interfaceMacAddress;

        RetrieveRemoteDescriptors(DeviceIdentity rdId, URL descriptorURL, byte[] interfaceMacAddress) {
            super("Device discovery");
            this.identity = rdId;
            this.descriptorURL = descriptorURL;
            this.interfaceMacAddress = interfaceMacAddress;
        }

        public void run() {
            try {
                // The URL, added when this retrieval was started, is always removed in finally, so
                // isRetrieving() goes back to false even if describe() throws.
                describe(descriptorURL);
            } finally {
                synchronized (activeDescriptorRetrievals) {
                    activeDescriptorRetrievals.remove(descriptorURL);
                }
            }
        }

        /**
         * Fetches the device descriptor with GET and stops on a bad URL, no response, a failed
         * status, an empty body, or a router disabled meanwhile. Otherwise it binds the XML into a
         * device, fills in its services and adds it to the registry. If binding produced a device
         * but a later step threw or returned null, the registry is told of the discovery failure.
         */
        private void describe(URL descriptorURL) {
            HttpResponseMessage deviceDescMsg;

            try {
                HttpRequestMessage msg = new HttpRequestMessage(UpnpRequest.Method.GET, descriptorURL);
                deviceDescMsg = upnpService.sendHttpRequest(msg);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return;
            }

            if (deviceDescMsg == null || deviceDescMsg.resp.isFailed())
                return;

            String descriptorXML = deviceDescMsg.getBodyString();
            // enabled is checked after the network round trip, since disable may have run while
            // the request was in flight.
            if (TextUtils.isEmpty(descriptorXML) || !enabled)
                return;

            // Hydrate the device graph
            RemoteDevice describedDevice = null;
            try {
                describedDevice = upnpService.deviceDescriptorBinderUDA10.describe(
                        upnpService,
                        identity,
                        descriptorURL,
                        interfaceMacAddress,
                        descriptorXML
                );

                if (describedDevice != null) {
                    RemoteDevice device = describeServices(describedDevice);
                    if (device != null) {
                        // Success! We described and validated the device!
                        upnpService.registry.addRemoteDevice(device);
                        return;
                    }
                }
            } catch (Utils.ValidationException ex) {
                ex.printStackTrace();
            } catch (Utils.DescriptorBindingException ignored) {
            } catch (Utils.RegistrationException ex) {
                ex.printStackTrace();
            }
            if (describedDevice != null)
                upnpService.registry.notifyDiscoveryFailure(describedDevice);
        }

        /**
         * Rebuilds the device tree bottom-up: each service is fetched and bound on its own, those
         * that fail are left out, and embedded devices are processed recursively. A device with
         * three services where one fetch fails comes back with two. Binding or validation
         * exceptions propagate and abort the whole device.
         */
        private RemoteDevice describeServices(RemoteDevice dev) throws Utils.DescriptorBindingException, Utils.ValidationException {
            // Now go through the device graph again and try to describe all
            // unclaimed services

            RemoteService svc;
            List<Service> describedServices = new ArrayList<>();
            if (dev.services != null) {
                for (Service service : dev.services) {
                    svc = describeService((RemoteService) service);
                    if (svc != null)
                        describedServices.add(svc);
                }
            }
            // Stays null; it is what the new device gets when no embedded device was described.
            Device[] embeddedDevices = null;
            List<RemoteDevice> describedEmbeddedDevices = new ArrayList<>();
            if (dev.embeddedDevices != null) {
                for (Device embeddedDevice : dev.embeddedDevices) {
                    RemoteDevice describedEmbeddedDevice = describeServices((RemoteDevice) embeddedDevice);
                    if (describedEmbeddedDevice != null)
                        describedEmbeddedDevices.add(describedEmbeddedDevice);
                }
            }

            // Build a new device tree from the described services and embedded devices
            if (!enabled) return null;
            // Reached only while still enabled; the check above returns null otherwise, which
            // describe treats as a failed discovery.
            return dev.newDevice(
                    dev.type,
                    dev.details,
                    dev.icons,
                    Device.toServiceArray(describedServices),
                    !describedEmbeddedDevices.isEmpty()
                            ? describedEmbeddedDevices.toArray(new Device[describedEmbeddedDevices.size()])
                            : embeddedDevices
            );


        }

        /**
         * Resolves the service's descriptor URI against its device, fetches it and binds it. A bad
         * URI, no response, a failed status or an empty body gives null, so describeServices
         * leaves the service out.
         */
        private RemoteService describeService(RemoteService service) throws Utils.DescriptorBindingException, Utils.ValidationException {
            RemoteService describedService = null;

            URL descriptorURL;
            try {
                descriptorURL = service.getDevice().normalizeURI(service.descriptorURI);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return describedService;
            }

            HttpResponseMessage serviceDescMsg = upnpService.sendHttpRequest(
                    new HttpRequestMessage(UpnpRequest.Method.GET, descriptorURL)
            );

            if (serviceDescMsg == null || serviceDescMsg.resp.isFailed())
                return describedService;

            String descriptorContent = serviceDescMsg.getBodyString();
            if (!TextUtils.isEmpty(descriptorContent)) {
                describedService = upnpService.serviceDescriptorBinderUDA10.describe(
                        service,
                        descriptorContent
                );
            }
            return describedService;
        }

    }

    /**
     * Indicates that no usable non-loopback IPv4 network interface was found,
     * so the router could not be enabled.
     */
    public static class NoNetworkException extends IOException {
        /**
         * Private, so only Router throws it, from enable when no interface qualifies.
         */
        private NoNetworkException(String s) {
            super(s);
        }

        private static final long serialVersionUID = 1L;
    }
}
