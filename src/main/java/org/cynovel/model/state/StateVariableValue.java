/*
 * Pairs a state variable with a current value.
 */
package org.cynovel.model.state;

import org.cynovel.model.meta.StateVariable;

/**
 * A state variable with a value.
 */
public class StateVariableValue {

    public final StateVariable stateVariable;
    public final Object value;

    public StateVariableValue(StateVariable stateVariable, Object value) {
        this.stateVariable = stateVariable;
        this.value = value;
    }

    @Override
    public String toString() {
        // Written the UPnP way: true becomes "1", false becomes "0", and null becomes an empty
        // string.
        return StateVariable.toString(value);
    }
}
