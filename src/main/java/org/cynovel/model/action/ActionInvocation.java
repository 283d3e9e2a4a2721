/*
 * Holds one call of an action and, for a remote service, carries it out over SOAP. Callers set
 * named inputs, then call run or start. run builds a POST to the service's control URL with
 * Content-Type and SOAPACTION headers, and lets SOAPActionProcessor write the body from this
 * object and read the reply back into it. Each run ends in exactly one of success() or
 * failure(response). Inputs, outputs and failure are plain fields, read and written both by the
 * caller and by the thread that start() opens.
 */
package org.cynovel.model.action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.cynovel.UpnpHeader;
import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.message.UpnpHeaders;
import org.cynovel.model.message.UpnpRequest;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Action;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.ErrorCode;
import org.cynovel.model.types.SoapActionType;
import org.cynovel.transport.spi.SOAPActionProcessor;

/**
 * One call of an action: its inputs, then its outputs or its failure. On a remote service, run() (or
 * start(), on a thread of its own) sends the SOAP request and ends in success() or failure(...).
 */
public abstract class ActionInvocation implements Runnable {

    private static final Logger log = Logger.getLogger(ActionInvocation.class.getName());

    protected final UpnpService upnpService;
    public final Action action;
    /**
     * Insertion order is kept, so values come out in the order they were set. Setting a name again
     * replaces its value without moving it.
     */
    private final Map<String, Object> inputs = new LinkedHashMap<>();
    private final Map<String, Object> outputs = new LinkedHashMap<>();
    private Utils.ActionException failure;

    public ActionInvocation(UpnpService upnpService, Service service, String actionName) {
        this(upnpService, service.getAction(actionName));
        // An unknown action name leaves action null with the failure preset, so run reports it
        // without sending anything.
        if (action == null)
            failure = new Utils.ActionException(ErrorCode.INVALID_ACTION, "Service doesn't implement action: " + actionName);
    }

    public ActionInvocation(UpnpService upnpService, Action action) {
        this.upnpService = upnpService;
        this.action = action;
    }

    /**
     * Makes an invocation that only carries a failure; its run reports that failure at once.
     */
    public ActionInvocation(Utils.ActionException failure) {
        this(null, (Action) null);
        this.failure = failure;
    }

    public void setInput(String name, Object value) {
        inputs.put(name, value);
    }

    public void setInput(ActionArgumentValue value) {
        inputs.put(value.argument.name, value.value);
    }

    public Object getInputValue(String name) {
        return inputs.get(name);
    }

    public void setOutput(String name, Object value) {
        outputs.put(name, value);
    }

    public Object getOutputValue(String name) {
        return outputs.get(name);
    }

    public String getOutputString(String name) {
        Object v = outputs.get(name);
        return v == null ? null : v.toString();
    }

    public Utils.ActionException getFailure() {
        return failure;
    }

    public void setFailure(Utils.ActionException failure) {
        this.failure = failure;
    }

    protected abstract void success();

    /**
     * The default only logs; subclasses override it to react to the failure.
     */
    protected void failure(UpnpResponse response, String defaultMsg) {
        log.warning(defaultMsg);
    }

    /**
     * Reports the failure that is set, with its text.
     */
    protected void failure(UpnpResponse response) {
        // For a set failure "Invalid args" and a 500 reply, this gives "Error: Invalid args (HTTP
        // 500 Internal Server Error)".
        String msg = "Error: " + (failure != null ? failure.getMessage() : "unknown");
        failure(response, response != null ? msg + " (HTTP " + response + ")" : msg);
    }

    /**
     * Further headers for the request; a server's invocation gives those of the request it answers.
     */
    protected UpnpHeaders getHeaders() {
        return null;
    }

    /**
     * The thread is named after the action, or just "Action " when there is no action.
     */
    public void start() {
        new Thread(this, "Action " + (action != null ? action.name : "")).start();
    }

    @Override
    public void run() {
        if (action == null) {
            failure(null);
            return;
        }
        // Clearing the failure and outputs lets the same invocation run again without old results.
        failure = null;
        outputs.clear();
        // The action must belong to a RemoteService, or this cast throws ClassCastException.
        RemoteService service = (RemoteService) action.getService();
        HttpRequestMessage msg;
        try {
            // A control URI that cannot become a request target is reported as a failure instead
            // of thrown.
            msg = new HttpRequestMessage(UpnpRequest.Method.POST, service.getDevice().normalizeURI(service.controlURI));
        } catch (IllegalArgumentException e) {
            failure = new Utils.ActionException("Bad control URL: " + service.controlURI, e);
            failure(null);
            return;
        }
        msg.headers.add(UpnpHeader.Type.CONTENT_TYPE, new UpnpHeader.ContentTypeHeader());
        msg.headers.add(UpnpHeader.Type.SOAPACTION,
                new UpnpHeader.SoapActionHeader(new SoapActionType(service.serviceType, action.name)));
        // Extra headers are added after the defaults. getHeaders is called twice here, once to
        // test and once to copy.
        if (getHeaders() != null) msg.headers.putAll(getHeaders());
        // The body is produced from this invocation itself.
        msg.setBody(SOAPActionProcessor.writeRequestBody(this));
        HttpResponseMessage response = upnpService.sendHttpRequest(msg);
        // A null reply means no response came back at all.
        if (response == null) {
            failure = new Utils.ActionException("Connection error or no response received");
            failure(null);
            return;
        }
        try {
            // Reading may fill outputs or set a failure. A body that cannot be decoded becomes the
            // failure instead.
            SOAPActionProcessor.readResponseBody(response, this);
        } catch (Utils.UnsupportedDataException e) {
            failure = new Utils.ActionException("Error reading SOAP response: " + e.getMessage(), e);
        }
        // A failure taken from the body wins. Only when there is none does a status of 300 or more
        // become the failure, e.g. "HTTP error 404 Not Found".
        if (failure == null && response.resp.isFailed())
            failure = new Utils.ActionException("HTTP error " + response.resp);
        if (failure != null) failure(response.resp);
        else success();
    }
}
