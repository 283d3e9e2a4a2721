package org.cynovel.model;

import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.Service;

/**
 * The HTTP paths of local devices below the server's base path: "/base/dev/udn/desc" for a device's
 * descriptor, "/base/dev/udn/svc/id/desc|action|event" for a service's.
 */
public class Namespace {

    public final String decodedPath;

    public Namespace(String basePath) {
        decodedPath = basePath;
    }

    public String getDevicePath(Device device) {
        return decodedPath + "/dev/" + device.identity.udn.getIdentifierString();
    }

    public String getDescriptorPathString(Device device) {
        return getDevicePath(device) + "/desc";
    }

    public String getServicePath(Service service) {
        return getDevicePath(service.getDevice()) + "/svc/" + service.serviceId.substring(service.serviceId.lastIndexOf(':') + 1);
    }
}
