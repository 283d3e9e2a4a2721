/*
 * Indexes a service's actions and state variables by name in declaration order, and links each
 * action back to this service.
 */
package org.cynovel.model.meta;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cynovel.model.types.TypeBase;

/**
 * A service: type, id, actions and state variables, and the device it belongs to.
 */
public abstract class Service {

    public final TypeBase.ServiceType serviceType;
    public final String serviceId;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Map<String, StateVariable> stateVariables = new LinkedHashMap<>();
    /**
     * Package-private so that code in this package can attach the owning device; getDevice returns
     * null until it does.
     */
    Device device;

    protected Service(TypeBase.ServiceType serviceType, String serviceId, Action[] actions, StateVariable[] stateVariables) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        // A null array leaves the matching map empty.
        if (actions != null)
            for (Action a : actions) {
                // The back-link is set before indexing, so every action passed in reports this
                // service as its owner.
                a.service = this;
                // Keyed by name: a later action with the same name replaces the earlier one but
                // keeps the earlier one's place in the order.
                this.actions.put(a.name, a);
            }
        if (stateVariables != null)
            for (StateVariable v : stateVariables) this.stateVariables.put(v.name, v);
    }

    public Action getAction(String name) {
        return actions.get(name);
    }

    public Collection<Action> getActions() {
        return actions.values();
    }

    public StateVariable getStateVariable(String name) {
        return stateVariables.get(name);
    }

    public Collection<StateVariable> getStateVariables() {
        return stateVariables.values();
    }

    public Device getDevice() {
        return device;
    }
}
