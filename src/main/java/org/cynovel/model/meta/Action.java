package org.cynovel.model.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a service and its arguments, in order.
 */
public class Action {

    public final String name;
    public final Argument[] arguments;
    Service service;

    public Action(String name, Argument[] arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public Service getService() {
        return service;
    }

    public List<Argument> getArguments(boolean out) {
        List<Argument> list = new ArrayList<>();
        for (Argument a : arguments)
            if (a.out == out) list.add(a);
        return list;
    }

    /**
     * An argument: name, direction and the state variable that gives its type.
     */
    public static class Argument {
        public final String name;
        public final boolean out;
        public final String relatedStateVariable;

        public Argument(String name, boolean out, String relatedStateVariable) {
            this.name = name;
            this.out = out;
            this.relatedStateVariable = relatedStateVariable;
        }
    }
}
