/*
 * Sets up a UPnP control point on Android. The constructor builds the User-Agent string and then
 * the registry and router, which other code reaches through public final fields. Discovery runs on
 * a SendingSearch thread: it sends SSDP M-SEARCH datagrams through the router several times and
 * then runs an optional callback. ConnectivityBroadcastReceiver restarts the router and searches
 * again when the connected network type changes. getConnectedNetworkInfo is the network lookup
 * shared by the receiver and AndroidRouter, and shutdown stops the registry before the router.
 */
package org.cynovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;

import java.net.InetAddress;

import org.cynovel.android.AndroidRouter;
import org.cynovel.binding.xml.RecoveringUDA10DeviceDescriptorBinder;
import org.cynovel.binding.xml.UDA10DeviceDescriptorBinder;
import org.cynovel.binding.xml.UDA10ServiceDescriptorBinder;
import org.cynovel.model.Namespace;
import org.cynovel.model.ServerClientTokens;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.message.OutgoingDatagramMessage;
import org.cynovel.model.message.UpnpRequest;
import org.cynovel.model.types.TypeBase;
import org.cynovel.registry.Registry;
import org.cynovel.transport.GENAEventProcessorImpl;
import org.cynovel.transport.Router;
import org.cynovel.transport.spi.GENAEventProcessor;

/**
 * UpnpService
 */
@SuppressWarnings("ALL")
public class UpnpService {

    /**
     * {@code User-Agent} HTTP header value.
     */
    private final String userAgent;

    public final Registry registry;

    public final Router router;

    public final GENAEventProcessor genaEventProcessor = new GENAEventProcessorImpl();

    public final UDA10DeviceDescriptorBinder deviceDescriptorBinderUDA10 = new RecoveringUDA10DeviceDescriptorBinder();
    public final UDA10ServiceDescriptorBinder serviceDescriptorBinderUDA10 = new UDA10ServiceDescriptorBinder();

    public final Namespace namespace = new Namespace("/upnp");

    public UpnpService(Context ctx, String name, String version) {

        // This is a JVM-wide property, set before any parsing happens. SAX readers obtained
        // through the default XMLReaderFactory lookup then use the XmlPull SAX2 driver, for every
        // SAX user in the process.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        ServerClientTokens tokens = new ServerClientTokens("Android");
        tokens.productName = name;
        tokens.productVersion = version;
        tokens.osVersion = Build.VERSION.RELEASE;
        // The string is computed once from the product name, the version and the Android release,
        // for example "Cling" and "2.0" as passed by AndroidUpnpServiceImpl. sendHttpRequest
        // reuses it for every request.
        this.userAgent = tokens.toString();

        // The registry is assigned before the router is built, so it is already set when the
        // router constructor receives this service.
        this.registry = new Registry(this);
        this.router = new AndroidRouter(this, ctx);
    }

    /**
     * Fixed at 3000 ms. It is static, so it can be read without an instance.
     */
    public static int getRegistryMaintenanceIntervalMillis() {
        return 3000;
    }

    /**
     * Synchronized, so concurrent shutdown calls run one after another; the registry always stops
     * before the router.
     */
    public final synchronized void shutdown() {
        registry.shutdown();
        shutdownRouter();
    }

    private void shutdownRouter() {
        // An interrupt while the router stops is only printed, so shutdown still returns normally.
        try {
            router.shutdown();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public HttpResponseMessage sendHttpRequest(HttpRequestMessage msg) {
        return msg.send(userAgent);
    }

    /**
     * 是否解析该类型的设备，始终解析
     */
    public boolean shouldParseDevice(TypeBase.DeviceType deviceType) {
        // Returns true for every device type, null included, so no device is filtered out before
        // parsing.
        return true;
    }


    /**
     * Thread that multicasts one M-SEARCH message repeat times, sleeping delay ms after each send.
     * It then runs the optional completion callback on this same thread.
     */
    private static class SendingSearch extends Thread {

        private final UpnpService upnpService;
        private final UpnpHeader<?> searchTarget;
        private final int mxSeconds;
        private final int repeat;
        private final int delay;
        @Nullable
        private final Runnable onSearchCompletedCallback;


        private SendingSearch(UpnpService upnpService, UpnpHeader<?> searchTarget,
                              int mxSeconds, int repeat, int delay, @Nullable Runnable onSearchCompletedCallback) {
            super("SendingSearch");
            this.upnpService = upnpService;
            this.repeat = repeat;
            this.delay = delay;
            this.onSearchCompletedCallback = onSearchCompletedCallback;
            // A target class not accepted for the ST header throws here, in the caller's thread
            // before start, rather than later inside run.
            if (!UpnpHeader.Type.ST.isValidHeaderType(searchTarget.getClass())) {
                throw new IllegalArgumentException("Given search target instance is not a valid header class for type ST: "
                        + searchTarget.getClass());
            }
            this.searchTarget = searchTarget;
            this.mxSeconds = mxSeconds;
        }

        @Override
        public void run() {

            // SSDP multicast search request
            InetAddress addr = Utils.getInetAddressByName("239.255.255.250");
            // Addressed to the SSDP multicast group on the standard SSDP port.
            OutgoingDatagramMessage msg = new OutgoingDatagramMessage(addr, 1900);
            msg.headers.add(UpnpHeader.Type.MAN, new UpnpHeader.MANHeader("ssdp:discover"));
            // MX gives responders the maximum number of seconds over which to spread their
            // replies.
            msg.headers.add(UpnpHeader.Type.MX, new UpnpHeader.MXHeader(mxSeconds));
            msg.headers.add(UpnpHeader.Type.ST, searchTarget);
            msg.headers.add(UpnpHeader.Type.HOST, new UpnpHeader.HostHeader());

            // The message and request are built once and resent unchanged on each repeat.
            UpnpRequest req = new UpnpRequest(UpnpRequest.Method.MSEARCH);

            // 发送多次
            for (int i = 0; i < repeat; i++) {
                // An interrupt ends the loop early, but the callback below still runs. With the
                // defaults of 5 repeats and 500 ms, an uninterrupted search sends 5 datagrams and
                // finishes about 2.5 s after starting, because it also sleeps after the last send.
                try {
                    upnpService.router.sendDatagramRequest(msg, req);
                    sleep(delay);
                } catch (InterruptedException ignored) {
                    break;
                }
            }

            // Runs on the search thread, so callback code that needs another thread must post its
            // work there itself.
            if (onSearchCompletedCallback != null) {
                onSearchCompletedCallback.run();
            }
        }
    }

    public Thread search() {
        return this.search(null);
    }

    public Thread search(@Nullable final Runnable onSearchCompletedCallback) {
        // Defaults: MX of 3 seconds, 5 sends, 500 ms apart.
        return this.search(3, 5, 500, onSearchCompletedCallback);
    }

    /**
     * Always searches for all targets. The returned thread is already started, so callers can join
     * or interrupt it.
     */
    public Thread search(int mxSeconds, int repeat, int delay, @Nullable final Runnable onSearchCompletedCallback) {
        UpnpHeader<?> searchType = new UpnpHeader.STAllHeader();
        final SendingSearch thread = new SendingSearch(this, searchType, mxSeconds, repeat, delay, onSearchCompletedCallback);
        thread.start();
        return thread;
    }

    public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        private final Context ctx;
        /**
         * Last connection seen, or null for none; each broadcast's network is compared with it.
         */
        private NetworkInfo networkInfo;

        public ConnectivityBroadcastReceiver(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                NetworkInfo newNetworkInfo = getConnectedNetworkInfo(context);
                // Only a change of network type, or a switch between connected and no network,
                // restarts anything; repeated broadcasts for the same type are ignored.
                if (!isSameNetworkType(networkInfo, newNetworkInfo)) {
                    try {
                        // The router is disabled before networkInfo is replaced and enabled after
                        // it. A search follows only if enable returns without throwing.
                        router.disable();
                        networkInfo = newNetworkInfo;
                        router.enable();
                        search();
                    } catch (InterruptedException ex) {
                        // Fine
                    } catch (Router.NoNetworkException ex) {
                        // With no usable network, the registry is asked to schedule removal of
                        // remote devices, with the value 5.
                        registry.scheduleRemoteDeviceRemoval(5);
                    }
                }

            }
        }

        public void register() {

            // Fetch the currently connected network
            networkInfo = getConnectedNetworkInfo(ctx);

            // Register for network connectivity changes
            ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public void unregister() {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered.
                // Here it is only printed, so a second unregister call does no harm.
                ctx.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }


        /**
         * Compares only getType(), so two different WiFi networks count as the same network. Two
         * nulls are equal, and null against a network is a change.
         */
        private boolean isSameNetworkType(NetworkInfo network1, NetworkInfo network2) {

            if (network1 == null && network2 == null) {
                return true;
            }

            if (network1 == null || network2 == null) {
                return false;
            }

            return (network1.getType() == network2.getType());
        }

    }

    /**
     * Returns the active network when it is available and connected, otherwise the first fallback
     * that is. For example, with no active network and WiFi connected, the WiFi info is returned.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert cm != null;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Fall back to WiFi, mobile, WiMAX and Ethernet in turn
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                    networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                    if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                            // A network that exists but is unusable becomes null, so callers need
                            // only a null check.
                            networkInfo = null;
                        }
                    }
                }
            }
        }
        return networkInfo;
    }
}
