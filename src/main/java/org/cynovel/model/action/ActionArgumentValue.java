package org.cynovel.model.action;

import org.cynovel.model.meta.Action;

/**
 * An argument of an action with its value.
 */
public class ActionArgumentValue {

    public final Action.Argument argument;
    public final Object value;

    public ActionArgumentValue(Action.Argument argument, Object value) {
        this.argument = argument;
        this.value = value;
    }
}
