package org.cynovel.transport.spi;

import java.util.Collection;
import java.util.List;

import org.cynovel.Utils;
import org.cynovel.binding.xml.XmlElement;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.state.StateVariableValue;

/**
 * The bodies of GENA event messages: a propertyset with one property per state variable.
 */
public interface GENAEventProcessor {

    /**
     * The values of the service's state variables that the event carries.
     */
    List<StateVariableValue> readBody(RemoteService service, HttpRequestMessage msg) throws Utils.UnsupportedDataException;

    static String writeBody(Collection<StateVariableValue> values) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (StateVariableValue v : values)
            sb.append("<e:property>").append(XmlElement.element(v.stateVariable.name, v)).append("</e:property>");
        return sb.append("</e:propertyset>").toString();
    }
}
