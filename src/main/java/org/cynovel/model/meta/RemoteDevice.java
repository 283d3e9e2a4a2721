package org.cynovel.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.cynovel.model.resource.Resource;
import org.cynovel.model.types.TypeBase;

/**
 * A device found on the network; its relative URIs resolve against its descriptor's URL (or URLBase).
 */
public class RemoteDevice extends Device {

    public final URL baseURL;

    public RemoteDevice(DeviceIdentity identity, URL baseURL, TypeBase.DeviceType type, Details details, Icon[] icons,
                        Service[] services, Device[] embeddedDevices) {
        super(identity, type, details, icons, services, embeddedDevices);
        this.baseURL = baseURL;
    }

    /**
     * The same device with other parts.
     */
    public RemoteDevice newDevice(TypeBase.DeviceType type, Details details, Icon[] icons, Service[] services,
                                  Device[] embeddedDevices) {
        return new RemoteDevice(identity, baseURL, type, details, icons, services, embeddedDevices);
    }

    public URL normalizeURI(URI uri) {
        try {
            return new URL(baseURL, uri.toString());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The local path where a remote service's events arrive.
     */
    public static class ServiceEventCallbackResource extends Resource<RemoteService> {
        public ServiceEventCallbackResource(URI uri, RemoteService service) {
            super(uri, service);
        }
    }
}
