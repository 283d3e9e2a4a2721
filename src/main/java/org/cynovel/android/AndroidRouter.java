/*
 * Extends the transport Router with WiFi handling on Android. enable and disable wrap the base
 * behaviour under the inherited write lock. Only when the connected network is WiFi do they
 * acquire or release a multicast lock and a high-performance WiFi lock. isWiFi records what enable
 * found, so that disable releases only the locks enable may have taken.
 */
package org.cynovel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.transport.Router;

/**
 * Router
 *
 */
@SuppressWarnings("ALL")
public class AndroidRouter extends Router {


    private final Context ctx;
    private final WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;

    private boolean isWiFi;

    public AndroidRouter(UpnpService upnpService, Context ctx) {
        super(upnpService);
        this.ctx = ctx;
        this.wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public boolean enable() throws InterruptedException, NoNetworkException {
        Utils.lock(writeLock);
        try {
            // If the base router does not enable, no lock is taken and isWiFi keeps its earlier
            // value.
            if (!super.enable()) {
                return false;
            }

            // Only on WiFi we can enable the multicast lock
            NetworkInfo netInfo = UpnpService.getConnectedNetworkInfo(ctx);
            // Without a multicast lock, the WiFi interface may filter out incoming multicast
            // packets such as SSDP announcements.
            isWiFi = netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWiFi) {
                setWiFiMulticastLock(true);
                setWifiLock(true);
            }

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean disable() throws InterruptedException {
        Utils.lock(writeLock);
        try {
            // If the base router does not disable, the locks are left as they are.
            if (!super.disable()) {
                return false;
            }
            // The locks are only held on WiFi
            if (isWiFi) {
                setWiFiMulticastLock(false);
                setWifiLock(false);
            }

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    private void setWiFiMulticastLock(boolean enable) {
        if (enable) {
            // Created once and reused. The isHeld checks keep repeated enable or disable calls
            // balanced, since these locks are reference counted by default.
            if (multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock("DLNA");
            }
            if (!multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        } else {
            if (multicastLock != null) {
                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }
            }
        }
    }

    private void setWifiLock(boolean enable) {

        if (enable) {
            if (wifiLock == null) {
                wifiLock = createWiFiLock();
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private WifiManager.WifiLock createWiFiLock() {
        // WIFI_MODE_FULL_HIGH_PERF keeps the WiFi radio on in high-performance mode while the lock
        // is held; the lock is tagged with this class's simple name.
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
    }

}
