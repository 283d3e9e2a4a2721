package org.cynovel.model;

/**
 * A reference to a service of a device, "UDN/serviceId" (e.g. a peer ConnectionManager); the empty string
 * stands for none.
 */
public class ServiceReference {

    final public String udn;
    final public String serviceId;

    public ServiceReference(String s) {
        int slash = s == null ? -1 : s.indexOf('/');
        udn = slash < 0 ? null : s.substring(0, slash);
        serviceId = slash < 0 ? null : s.substring(slash + 1);
    }

    @Override
    public String toString() {
        return udn == null ? "" : udn + "/" + serviceId;
    }
}
