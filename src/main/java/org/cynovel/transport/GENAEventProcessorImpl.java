/*
 * Turns the body of a GENA event request into typed state variable values for a remote service.
 */
package org.cynovel.transport;

import java.util.ArrayList;
import java.util.List;

import org.cynovel.Utils;
import org.cynovel.binding.xml.XmlElement;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.StateVariable;
import org.cynovel.model.state.StateVariableValue;
import org.cynovel.transport.spi.GENAEventProcessor;

/**
 * Reads event propertysets; properties of variables that the service does not declare are skipped.
 */
public class GENAEventProcessorImpl implements GENAEventProcessor {

    @Override
    public List<StateVariableValue> readBody(RemoteService service, HttpRequestMessage msg) throws Utils.UnsupportedDataException {
        List<StateVariableValue> values = new ArrayList<>();
        try {
            XmlElement set = XmlElement.parse(msg.getBodyString());
            // Each child of propertyset is a property whose children name variables; a name the
            // service does not declare is skipped, but a value its type rejects fails the whole
            // event.
            for (XmlElement property : set.children)
                for (XmlElement e : property.children) {
                    StateVariable v = service.getStateVariable(e.name);
                    if (v != null) values.add(new StateVariableValue(v, v.type.valueOf(e.text())));
                }
        } catch (Exception e) {
            // Any parse or conversion failure is wrapped, so no partial list is returned.
            throw new Utils.UnsupportedDataException("Can't read event: " + e.getMessage(), e);
        }
        return values;
    }
}
