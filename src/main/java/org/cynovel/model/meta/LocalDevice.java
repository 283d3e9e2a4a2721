/*
 * Models a device this program serves, plus the resource types that bind a URI to the device, one
 * of its services or an icon. Each binding is its own class, so Registry.getResource(Class, URI)
 * returns a resource only when it is the kind asked for.
 */
package org.cynovel.model.meta;

import java.net.URI;

import org.cynovel.model.resource.Resource;
import org.cynovel.model.types.TypeBase;

/**
 * A device that this program offers, and the HTTP resources that serve it.
 */
public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, TypeBase.DeviceType type, Details details, Icon[] icons,
                       LocalService[] services, LocalDevice[] embeddedDevices) {
        super(identity, type, details, icons, services, embeddedDevices);
    }

    public static class DeviceDescriptorResource extends Resource<LocalDevice> {
        public DeviceDescriptorResource(URI uri, LocalDevice device) {
            super(uri, device);
        }
    }

    public static class ServiceDescriptorResource extends Resource<LocalService> {
        public ServiceDescriptorResource(URI uri, LocalService service) {
            super(uri, service);
        }
    }

    public static class IconResource extends Resource<Icon> {
        public IconResource(URI uri, Icon icon) {
            super(uri, icon);
        }
    }

    /**
     * Control and event-subscription resources both carry a LocalService, so only their class
     * tells which kind of request a URI answers.
     */
    public static class ServiceControlResource extends Resource<LocalService> {
        public ServiceControlResource(URI uri, LocalService service) {
            super(uri, service);
        }
    }

    public static class ServiceEventSubscriptionResource extends Resource<LocalService> {
        public ServiceEventSubscriptionResource(URI uri, LocalService service) {
            super(uri, service);
        }
    }
}
