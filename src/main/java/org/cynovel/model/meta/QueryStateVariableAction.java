package org.cynovel.model.meta;

/**
 * UDA 1.0's QueryStateVariable action (varName in, return out), answered in the control namespace.
 */
public class QueryStateVariableAction extends Action {

    public QueryStateVariableAction() {
        super("QueryStateVariable", new Argument[]{new Argument("varName", false, null), new Argument("return", true, null)});
    }
}
