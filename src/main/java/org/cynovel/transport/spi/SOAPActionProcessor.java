/*
 * Builds and reads SOAP 1.1 envelopes for UPnP control on both sides of a call: a client writes
 * requests and reads responses, a device reads requests and writes responses or faults. The
 * writers share body, which wraps the action's arguments between ENVELOPE and END; the readers
 * share readBody to reach the first element inside Body and value to type each argument by its
 * related state variable.
 */
package org.cynovel.transport.spi;

import java.util.List;

import org.cynovel.Utils;
import org.cynovel.binding.xml.XmlElement;
import org.cynovel.model.action.ActionArgumentValue;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.meta.Action;
import org.cynovel.model.meta.StateVariable;
import org.cynovel.model.types.ErrorCode;

/**
 * The SOAP 1.1 envelopes of UDA control: requests, responses and UPnPError faults.
 */
public final class SOAPActionProcessor {

    /**
     * Opens the XML declaration, the envelope and its Body; each message written here is this
     * prefix, one element and END.
     */
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final String END = "</s:Body></s:Envelope>";

    private SOAPActionProcessor() {
    }

    private static String body(String element, String namespace, Action action, boolean out, ActionInvocation inv) {
        StringBuilder sb = new StringBuilder(ENVELOPE).append("<u:").append(element).append(" xmlns:u=\"")
                .append(XmlElement.escape(namespace)).append("\">");
        // Arguments appear in the order action.getArguments returns them, output or input
        // depending on out; values are rendered by StateVariable.toString and XML-escaped.
        for (Action.Argument arg : action.getArguments(out))
            sb.append("<").append(arg.name).append(">")
                    .append(XmlElement.escape(StateVariable.toString(out ? inv.getOutputValue(arg.name) : inv.getInputValue(arg.name))))
                    .append("</").append(arg.name).append(">");
        return sb.append("</u:").append(element).append(">").append(END).toString();
    }

    public static String writeRequestBody(ActionInvocation invocation) {
        Action action = invocation.action;
        // The request element is named after the action and lives in the namespace given by the
        // service type string.
        return body(action.name, action.getService().serviceType.toString(), action, false, invocation);
    }

    /**
     * The first element inside the SOAP envelope's body.
     */
    private static XmlElement readBody(String xml) throws Utils.UnsupportedDataException {
        XmlElement body;
        try {
            body = XmlElement.parse(xml).child("Body");
        } catch (Exception e) {
            throw new Utils.UnsupportedDataException("Can't parse SOAP message: " + e.getMessage(), e);
        }
        // An envelope with no Body, or with an empty one, is rejected just like unparseable XML.
        if (body == null || body.children.isEmpty()) throw new Utils.UnsupportedDataException("No SOAP body");
        return body.children.get(0);
    }

    private static Object value(Action action, Action.Argument arg, String text) throws Utils.UnsupportedDataException {
        StateVariable v = arg.relatedStateVariable == null ? null : action.getService().getStateVariable(arg.relatedStateVariable);
        try {
            // Without a related state variable the raw text is returned; otherwise the variable's
            // type converts it, and a rejection carries ARGUMENT_VALUE_INVALID as the cause.
            return v == null ? text : v.type.valueOf(text);
        } catch (RuntimeException e) {
            throw new Utils.UnsupportedDataException("Invalid value of " + arg.name + ": " + text,
                    new Utils.ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Invalid value of " + arg.name + ": " + text));
        }
    }

    /**
     * Sets the response's output arguments (typed by their state variables) on the invocation, or its fault as the failure.
     */
    public static void readResponseBody(HttpResponseMessage response, ActionInvocation invocation) throws Utils.UnsupportedDataException {
        XmlElement result = readBody(response.getBodyString());
        // A Fault is accepted only with detail/UPnPError; its errorCode must parse as an integer
        // and becomes the invocation's failure, and no outputs are set.
        if (result.name.equals("Fault")) {
            XmlElement detail = result.child("detail");
            XmlElement error = detail != null ? detail.child("UPnPError") : null;
            if (error == null)
                throw new Utils.UnsupportedDataException("SOAP fault without UPnPError: " + result.text("faultstring"));
            try {
                invocation.setFailure(new Utils.ActionException(Integer.parseInt(error.text("errorCode")), error.text("errorDescription")));
            } catch (NumberFormatException e) {
                throw new Utils.UnsupportedDataException("Invalid UPnP error code: " + error.text("errorCode"), e);
            }
            return;
        }
        // Every declared output argument must be present; the first missing one ends reading, with
        // the earlier outputs already set on the invocation.
        for (Action.Argument arg : invocation.action.getArguments(true)) {
            String text = result.rawText(arg.name);
            if (text == null)
                throw new Utils.UnsupportedDataException("Missing output argument: " + arg.name);
            invocation.setOutput(arg.name, value(invocation.action, arg, text));
        }
    }

    /**
     * The request's input arguments, typed by their state variables.
     */
    public static ActionArgumentValue[] readRequestBody(String xml, Action action) throws Utils.UnsupportedDataException {
        XmlElement request = readBody(xml);
        // The first body element must be named after the action; values keep the order of the
        // input arguments, and a missing one fails with INVALID_ARGS as the cause.
        if (!request.name.equals(action.name))
            throw new Utils.UnsupportedDataException("No " + action.name + " request");
        List<Action.Argument> in = action.getArguments(false);
        ActionArgumentValue[] values = new ActionArgumentValue[in.size()];
        for (int i = 0; i < values.length; i++) {
            String text = request.rawText(in.get(i).name);
            if (text == null)
                throw new Utils.UnsupportedDataException("Missing input argument",
                        new Utils.ActionException(ErrorCode.INVALID_ARGS, "Missing input argument: " + in.get(i).name));
            values[i] = new ActionArgumentValue(in.get(i), value(action, in.get(i), text));
        }
        return values;
    }

    /**
     * The response with the invocation's outputs, or the fault of its failure.
     */
    public static void writeResponseBody(HttpResponseMessage response, String namespace, ActionInvocation invocation,
                                         Action action) throws Utils.UnsupportedDataException {
        Utils.ActionException failure = invocation.getFailure();
        // Without a failure the reply is the element named after the action plus "Response", e.g.
        // PlayResponse, holding the output arguments.
        if (failure == null) {
            response.setBody(body(action.name + "Response", namespace, action, true, invocation));
            return;
        }
        // A failure becomes a Client fault whose UPnPError detail carries the error code and the
        // exception's message as the description.
        response.setBody(ENVELOPE + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" + XmlElement.element("errorCode", failure.errorCode)
                + XmlElement.element("errorDescription", failure.getMessage()) + "</UPnPError></detail></s:Fault>" + END);
    }
}
