/*
 * Models a device tree: each device holds its services and embedded devices. Its constructor links
 * them back, setting each service's device and each embedded device's parent. Lookups walk this
 * device and everything below it, depth first, in array order. Arrays are null rather than empty
 * when there is nothing.
 */
package org.cynovel.model.meta;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cynovel.model.types.TypeBase;

/**
 * A device: identity, type, details, icons, services and embedded devices (each null when it has none).
 */
public abstract class Device {

    public final DeviceIdentity identity;
    public final TypeBase.DeviceType type;
    public final Details details;
    public final Icon[] icons;
    public final Service[] services;
    public final Device[] embeddedDevices;
    private Device parent;

    protected Device(DeviceIdentity identity, TypeBase.DeviceType type, Details details, Icon[] icons,
                     Service[] services, Device[] embeddedDevices) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icons = icons;
        this.services = services;
        this.embeddedDevices = embeddedDevices;
        // These back-links are what isRoot and the service's device reference read; passing a
        // service or device to a second device points it at that device instead.
        if (services != null)
            for (Service s : services) s.device = this;
        if (embeddedDevices != null)
            for (Device d : embeddedDevices) d.parent = this;
    }

    /**
     * True for a device never passed as embedded to another.
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * All devices below this one, depth first.
     */
    public List<Device> findEmbeddedDevices() {
        // Preorder: a device with children A (which holds A1) and B gives [A, A1, B].
        List<Device> all = new ArrayList<>();
        if (embeddedDevices != null)
            for (Device d : embeddedDevices) {
                all.add(d);
                all.addAll(d.findEmbeddedDevices());
            }
        return all;
    }

    private List<Device> withEmbeddedDevices() {
        List<Device> all = findEmbeddedDevices();
        // This device comes first, so its own services are checked before embedded ones.
        all.add(0, this);
        return all;
    }

    /**
     * The service types of this device and the devices below it.
     */
    public Set<TypeBase.ServiceType> findServiceTypes() {
        // Each type appears once, in the order it is first seen.
        Set<TypeBase.ServiceType> types = new LinkedHashSet<>();
        for (Device d : withEmbeddedDevices())
            if (d.services != null)
                for (Service s : d.services) types.add(s.serviceType);
        return types;
    }

    /**
     * The first service of this device or a device below it whose type implements the given one.
     */
    public Service findService(TypeBase.ServiceType type) {
        // Matches by implementsVersion rather than equality, and the first hit in walk order wins.
        for (Device d : withEmbeddedDevices())
            if (d.services != null)
                for (Service s : d.services)
                    if (s.serviceType.implementsVersion(type)) return s;
        return null;
    }

    /**
     * An empty list gives null, keeping the rule that no services means null.
     */
    public static Service[] toServiceArray(List<Service> services) {
        return services.isEmpty() ? null : services.toArray(new Service[0]);
    }

    @Override
    public String toString() {
        // Details may be null, and then the friendly name is left out.
        return type + " " + identity.udn + (details != null ? " " + details.friendlyName : "");
    }

    /**
     * The descriptor's friendlyName, manufacturer and modelName.
     */
    public static class Details {
        public final String friendlyName;
        public final String manufacturer;
        public final String modelName;

        public Details(String friendlyName, String manufacturer, String modelName) {
            this.friendlyName = friendlyName;
            this.manufacturer = manufacturer;
            this.modelName = modelName;
        }
    }
}
