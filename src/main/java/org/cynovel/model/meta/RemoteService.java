/*
 * Adds a remote service's descriptor, control and eventing URIs to the service model, and narrows
 * its owning device to a RemoteDevice.
 */
package org.cynovel.model.meta;

import java.net.URI;

import org.cynovel.model.types.TypeBase;

/**
 * A service of a remote device, with the URIs of its SCPD, control and eventing.
 */
public class RemoteService extends Service {

    public final URI descriptorURI;
    public final URI controlURI;
    public final URI eventSubscriptionURI;

    public RemoteService(TypeBase.ServiceType serviceType, String serviceId, URI descriptorURI, URI controlURI,
                         URI eventSubscriptionURI, Action[] actions, StateVariable[] stateVariables) {
        super(serviceType, serviceId, actions, stateVariables);
        this.descriptorURI = descriptorURI;
        this.controlURI = controlURI;
        this.eventSubscriptionURI = eventSubscriptionURI;
    }

    @Override
    public RemoteDevice getDevice() {
        // The cast throws ClassCastException if the owner is not a RemoteDevice; before any device
        // is set, this returns null.
        return (RemoteDevice) super.getDevice();
    }
}
