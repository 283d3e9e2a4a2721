/*
 * Parses a UPnP 1.0 device description XML into a RemoteDevice tree, and renders a Device tree
 * back into such XML. describe parses the text, checks for <root><device>, settles the base URL
 * and hands the device element to describeDevice, which recurses into embedded devices with the
 * same base. generate works the other way, building every icon and service URL from the
 * Namespace's device and service paths.
 */
package org.cynovel.binding.xml;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.Namespace;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.DeviceIdentity;
import org.cynovel.model.meta.Icon;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UDN;
import org.xml.sax.SAXException;

/**
 * Reads a UDA 1.0 device description into a remote device (its services not yet described), and writes
 * one for a device with the namespace's paths.
 */
public class UDA10DeviceDescriptorBinder {

    /**
     * The described device, or null when the upnpService does not parse devices of its type.
     */
    public RemoteDevice describe(UpnpService upnpService, DeviceIdentity identity, URL descriptorURL,
                                 byte[] interfaceMacAddress, String xml)
            throws Utils.DescriptorBindingException, Utils.ValidationException {
        XmlElement root;
        try {
            root = XmlElement.parse(xml);
        } catch (SAXException e) {
            // Only SAXException becomes DescriptorBindingException; the recovering subclass
            // catches that type to decide whether to retry with repaired text.
            throw new Utils.DescriptorBindingException("Could not parse device descriptor: " + e.getMessage(), e);
        }
        // A well-formed document of the wrong shape is a ValidationException, not a binding error,
        // so the recovering subclass does not retry it.
        if (!root.name.equals("root") || root.child("device") == null)
            throw new Utils.ValidationException("No <root><device> in the device descriptor");
        URL base = descriptorURL;
        String urlBase = root.text("URLBase");
        // An absent or empty URLBase leaves the descriptor's own URL as the base, as does a
        // malformed one below.
        if (urlBase != null && !urlBase.isEmpty()) {
            try {
                base = new URL(urlBase);
            } catch (MalformedURLException ignored) {
                // UDA 1.0 marks URLBase as deprecated; the descriptor's own URL stays the base
            }
        }
        // The same base URL is passed down to every embedded device.
        return describeDevice(upnpService, identity, base, root.child("device"));
    }

    private RemoteDevice describeDevice(UpnpService upnpService, DeviceIdentity identity, URL base, XmlElement d)
            throws Utils.ValidationException {
        try {
            TypeBase.DeviceType type = TypeBase.DeviceType.valueOf(d.text("deviceType"));
            // Returning null drops the device; for an embedded one, the loop below leaves it out
            // along with everything under it.
            if (!upnpService.shouldParseDevice(type)) return null;
            List<Icon> icons = new ArrayList<>();
            // Width, height and depth that are missing or not numbers become 0 through number,
            // rather than failing the descriptor.
            for (XmlElement i : d.children("iconList", "icon"))
                icons.add(new Icon(i.text("mimetype"), number(i.text("width")), number(i.text("height")),
                        number(i.text("depth")), URI.create(i.text("url")), null));
            List<Service> services = new ArrayList<>();
            for (XmlElement s : d.children("serviceList", "service"))
                services.add(new RemoteService(TypeBase.ServiceType.valueOf(s.text("serviceType")), s.text("serviceId"),
                        URI.create(s.text("SCPDURL")), URI.create(s.text("controlURL")),
                        URI.create(s.text("eventSubURL")), null, null));
            List<Device> embedded = new ArrayList<>();
            // Each embedded device gets an identity from its own UDN element but reuses the
            // parent's max-age. The root device keeps the identity passed in, and its UDN element
            // is not read.
            for (XmlElement e : d.children("deviceList", "device")) {
                RemoteDevice rd = describeDevice(upnpService,
                        new DeviceIdentity(UDN.valueOf(e.text("UDN")), identity.maxAgeSeconds), base, e);
                if (rd != null) embedded.add(rd);
            }
            // Empty icon and embedded-device lists are passed as null, not as empty arrays.
            return new RemoteDevice(identity, base, type,
                    new Device.Details(d.text("friendlyName"), d.text("manufacturer"), d.text("modelName")),
                    icons.isEmpty() ? null : icons.toArray(new Icon[0]), Device.toServiceArray(services),
                    embedded.isEmpty() ? null : embedded.toArray(new Device[0]));
        } catch (RuntimeException e) {
            // Runtime failures while reading become a ValidationException carrying the original
            // exception's text; these include a type string that does not parse and a bad or
            // absent URI passed to URI.create.
            throw new Utils.ValidationException("Invalid device descriptor: " + e);
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Integer.parseInt(null) also throws NumberFormatException, so an absent element gives
            // 0 as well.
            return 0;
        }
    }

    public String generate(Device device, Namespace namespace) throws Utils.DescriptorBindingException {
        // specVersion is fixed at 1.0, and the namespace is the UPnP device-1-0 schema.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>" + generateDevice(device, namespace) + "</root>";
    }

    private String generateDevice(Device d, Namespace namespace) {
        StringBuilder sb = new StringBuilder("<device>");
        sb.append(XmlElement.element("deviceType", d.type));
        // Without details, the three descriptive elements are left out entirely.
        if (d.details != null)
            sb.append(XmlElement.element("friendlyName", d.details.friendlyName))
                    .append(XmlElement.element("manufacturer", d.details.manufacturer))
                    .append(XmlElement.element("modelName", d.details.modelName));
        sb.append(XmlElement.element("UDN", d.identity.udn));
        if (d.icons != null) {
            sb.append("<iconList>");
            // Each icon's URL uses its array index, so icon 0 is served at the device path plus
            // "/icon/0"; reordering icons changes their URLs.
            for (int i = 0; i < d.icons.length; i++) {
                Icon icon = d.icons[i];
                sb.append("<icon>").append(XmlElement.element("mimetype", icon.mimeType))
                        .append(XmlElement.element("width", icon.width)).append(XmlElement.element("height", icon.height))
                        .append(XmlElement.element("depth", icon.depth))
                        .append(XmlElement.element("url", namespace.getDevicePath(d) + "/icon/" + i)).append("</icon>");
            }
            sb.append("</iconList>");
        }
        if (d.services != null) {
            sb.append("<serviceList>");
            for (Service s : d.services) {
                // All three service URLs share this path, with the fixed suffixes /desc, /action
                // and /event.
                String path = namespace.getServicePath(s);
                sb.append("<service>").append(XmlElement.element("serviceType", s.serviceType))
                        .append(XmlElement.element("serviceId", s.serviceId))
                        .append(XmlElement.element("SCPDURL", path + "/desc"))
                        .append(XmlElement.element("controlURL", path + "/action"))
                        .append(XmlElement.element("eventSubURL", path + "/event")).append("</service>");
            }
            sb.append("</serviceList>");
        }
        if (d.embeddedDevices != null) {
            sb.append("<deviceList>");
            // Recurses with the same namespace, so each embedded device gets paths from its own
            // device and services.
            for (Device e : d.embeddedDevices) sb.append(generateDevice(e, namespace));
            sb.append("</deviceList>");
        }
        return sb.append("</device>").toString();
    }
}
