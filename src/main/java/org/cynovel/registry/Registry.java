/*
 * Keeps remote devices with their expiry times, alongside local devices, resources and GENA
 * subscriptions, all guarded by the registry's own monitor. Adding, refreshing and removing remote
 * devices change the maps under that lock, and listeners are called after it is released. A daemon
 * timer started by the constructor calls maintain, which removes expired devices through
 * removeRemoteDevice, so expiry notifies listeners just as an explicit removal does.
 */
package org.cynovel.registry;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.cynovel.UpnpService;
import org.cynovel.model.gena.LocalGENASubscription;
import org.cynovel.model.gena.RemoteGENASubscription;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.DeviceIdentity;
import org.cynovel.model.meta.LocalDevice;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.resource.Resource;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UDN;

/**
 * The devices known to the UPnP service. Remote devices come and go with their announcements: each
 * expires after its max-age unless announced again, and listeners hear of each one added and removed.
 * While maintenance is enabled, expired devices are removed every
 * {@link UpnpService#getRegistryMaintenanceIntervalMillis()} milliseconds.
 */
public class Registry {

    private static final Logger log = Logger.getLogger(Registry.class.getName());

    public interface RegistryListener {
        void deviceAdded(Device device);

        void deviceRemoved(Device device);
    }

    /**
     * Whether a local device is announced.
     */
    public static class DiscoveryOptions {
        public final boolean advertised;

        public DiscoveryOptions(boolean advertised) {
            this.advertised = advertised;
        }
    }

    /**
     * Copy-on-write, so listeners can be iterated outside the lock while others are added or
     * removed.
     */
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by UDN in insertion order. Every key here also has an entry in expiries, since both
     * maps change together under the lock.
     */
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<>();
    /**
     * The time (ms) at which each remote device expires.
     */
    private final Map<UDN, Long> expiries = new HashMap<>();
    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<>();
    private final Map<UDN, DiscoveryOptions> discoveryOptions = new HashMap<>();
    private final Map<URI, Resource<?>> resources = new HashMap<>();
    private final Map<String, LocalGENASubscription> localSubscriptions = new HashMap<>();
    private final Map<String, RemoteGENASubscription> remoteSubscriptions = new HashMap<>();
    /**
     * Null while maintenance is disabled; enabling and disabling check it, so there is never a
     * second timer.
     */
    private Timer maintenance;

    public Registry(UpnpService upnpService) {
        enableMaintenance();
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    private static long expiry(int maxAgeSeconds) {
        // The multiplication is done in long, so a large max-age cannot overflow an int: 1800
        // seconds gives now plus 1,800,000 ms.
        return System.currentTimeMillis() + maxAgeSeconds * 1000L;
    }

    /**
     * Adds a described device and tells the listeners; a device already known stays as it is (only
     * {@link #update} refreshes it).
     */
    public void addRemoteDevice(RemoteDevice device) {
        synchronized (this) {
            // A known UDN returns here without replacing the stored device, without touching its
            // expiry and without notifying listeners.
            if (remoteDevices.containsKey(device.identity.udn)) return;
            remoteDevices.put(device.identity.udn, device);
            expiries.put(device.identity.udn, expiry(device.identity.maxAgeSeconds));
        }
        // Runs after the lock is released, so listener code never holds the registry's lock.
        for (RegistryListener l : listeners) l.deviceAdded(device);
    }

    /**
     * Refreshes the expiry of a known device; false when the device is not known.
     */
    public synchronized boolean update(DeviceIdentity identity) {
        // An unknown UDN adds nothing. Example: with a max-age of 1800, a known device's expiry
        // moves to now plus 30 minutes.
        if (!remoteDevices.containsKey(identity.udn)) return false;
        expiries.put(identity.udn, expiry(identity.maxAgeSeconds));
        return true;
    }

    public boolean removeRemoteDevice(UDN udn) {
        RemoteDevice device;
        synchronized (this) {
            device = remoteDevices.remove(udn);
            expiries.remove(udn);
        }
        // Null means the UDN was not registered, and then no listener is called.
        if (device == null) return false;
        for (RegistryListener l : listeners) l.deviceRemoved(device);
        return true;
    }

    /**
     * Every remote device expires within the given seconds unless it is announced again.
     */
    public synchronized void scheduleRemoteDeviceRemoval(int seconds) {
        long t = expiry(seconds);
        // Only brings expiries forward: with 5 seconds, a device due in 30 minutes now expires in
        // 5 s, while one due in 2 s keeps 2 s.
        for (Map.Entry<UDN, Long> e : expiries.entrySet())
            if (e.getValue() > t) e.setValue(t);
    }

    public void notifyDiscoveryFailure(RemoteDevice device) {
        log.warning("Discovery failed: " + device);
    }

    /**
     * Removes the remote devices whose expiry has passed.
     */
    void maintain() {
        // UDNs are gathered under the lock and removed afterwards, because removeRemoteDevice
        // changes expiries and would break the iteration.
        List<UDN> expired = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<UDN, Long> e : expiries.entrySet())
                if (e.getValue() <= now) expired.add(e.getKey());
        }
        for (UDN udn : expired) removeRemoteDevice(udn);
    }

    public synchronized void enableMaintenance() {
        if (maintenance != null) return;
        // A daemon timer thread, so it does not keep the JVM running.
        maintenance = new Timer("Registry maintenance", true);
        long interval = UpnpService.getRegistryMaintenanceIntervalMillis();
        // The first run comes one interval after enabling, then one every interval.
        maintenance.schedule(new TimerTask() {
            @Override
            public void run() {
                maintain();
            }
        }, interval, interval);
    }

    public synchronized void disableMaintenance() {
        // Cancelling stops further runs; a maintain already running is not interrupted.
        if (maintenance != null) maintenance.cancel();
        maintenance = null;
    }

    /**
     * Stops maintenance and forgets every device and subscription.
     */
    public synchronized void shutdown() {
        disableMaintenance();
        remoteDevices.clear();
        expiries.clear();
        localDevices.clear();
        localSubscriptions.clear();
        remoteSubscriptions.clear();
    }

    public synchronized Collection<Device> getLocalDevices() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(localDevices.values());
    }

    private List<Device> allLocalDevices() {
        List<Device> all = new ArrayList<>();
        // Each root is followed by whatever findEmbeddedDevices returns for it, so the searches
        // below see each root before its embedded devices.
        for (Device d : getLocalDevices()) {
            all.add(d);
            all.addAll(d.findEmbeddedDevices());
        }
        return all;
    }

    public Collection<Device> getLocalDevices(TypeBase.DeviceType type) {
        List<Device> found = new ArrayList<>();
        for (Device d : allLocalDevices())
            if (d.type.implementsVersion(type)) found.add(d);
        return found;
    }

    public Collection<Device> getLocalDevices(TypeBase.ServiceType type) {
        List<Device> found = new ArrayList<>();
        for (Device d : allLocalDevices())
            if (d.findService(type) != null) found.add(d);
        return found;
    }

    public Device getLocalDevice(UDN udn, boolean rootOnly) {
        // With rootOnly, only root devices are searched. The first UDN match is returned, or null
        // when none matches.
        for (Device d : rootOnly ? getLocalDevices() : allLocalDevices())
            if (d.identity.udn.equals(udn)) return d;
        return null;
    }

    public synchronized DiscoveryOptions getDiscoveryOptions(UDN udn) {
        return discoveryOptions.get(udn);
    }

    public synchronized Resource<?> getResource(URI uri) {
        return resources.get(uri);
    }

    public <T extends Resource<?>> T getResource(Class<T> type, URI uri) {
        Resource<?> r = getResource(uri);
        // A resource of another class gives null, the same as a URI with no resource.
        return type.isInstance(r) ? type.cast(r) : null;
    }

    public synchronized void addLocalSubscription(LocalGENASubscription subscription) {
        localSubscriptions.put(subscription.getSubscriptionId(), subscription);
    }

    public synchronized LocalGENASubscription getLocalSubscription(String id) {
        return localSubscriptions.get(id);
    }

    public synchronized boolean updateLocalSubscription(LocalGENASubscription subscription) {
        // Stores nothing: the result only says whether a subscription with that id is registered.
        return localSubscriptions.containsKey(subscription.getSubscriptionId());
    }

    public synchronized boolean removeLocalSubscription(LocalGENASubscription subscription) {
        return localSubscriptions.remove(subscription.getSubscriptionId()) != null;
    }

    public synchronized RemoteGENASubscription getRemoteSubscription(String id) {
        return remoteSubscriptions.get(id);
    }

    /**
     * The subscription of that id, waiting up to a second for it: an event can come before the
     * response to the SUBSCRIBE that registers it.
     */
    public RemoteGENASubscription getWaitRemoteSubscription(String id) {
        // Ten tries 100 ms apart give a wait of about one second. An interrupt ends the wait early
        // and returns null.
        for (int i = 0; i < 10; i++) {
            RemoteGENASubscription s = getRemoteSubscription(id);
            if (s != null) return s;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
}
