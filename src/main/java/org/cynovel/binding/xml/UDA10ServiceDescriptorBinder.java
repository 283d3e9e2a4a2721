/*
 * Turns a UDA 1.0 SCPD document into the actions and state variables of a remote service, and
 * builds such a document from a service. describe parses the text into an XmlElement tree and
 * walks actionList and serviceStateTable. It then returns a new RemoteService that carries the
 * given service's type, id and URIs together with the parsed members. generate goes the other way
 * by string building, relying on XmlElement.element to drop null values. Neither method keeps
 * state between calls.
 */
package org.cynovel.binding.xml;

import java.util.ArrayList;
import java.util.List;

import org.cynovel.Utils;
import org.cynovel.model.meta.Action;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.meta.StateVariable;
import org.xml.sax.SAXException;

/**
 * Reads a UDA 1.0 service description (SCPD) into a described copy of a remote service, and writes one
 * for a service.
 */
public class UDA10ServiceDescriptorBinder {

    /**
     * A parse error becomes a DescriptorBindingException; a wrong root element or an unreadable
     * range becomes a ValidationException. The undescribed service is only read, never changed.
     */
    public RemoteService describe(RemoteService undescribed, String xml)
            throws Utils.DescriptorBindingException, Utils.ValidationException {
        XmlElement scpd;
        try {
            scpd = XmlElement.parse(xml);
        } catch (SAXException e) {
            throw new Utils.DescriptorBindingException("Could not parse service descriptor: " + e.getMessage(), e);
        }
        // This is the local name, so a namespace prefix on the root element does not matter.
        if (!scpd.name.equals("scpd")) throw new Utils.ValidationException("No <scpd> in the service descriptor");
        List<Action> actions = new ArrayList<>();
        for (XmlElement a : scpd.children("actionList", "action")) {
            List<Action.Argument> args = new ArrayList<>();
            // Only "out", in any case, makes an output argument; "in", any other word or a missing
            // direction all give an input. A missing name or related variable stays null.
            for (XmlElement arg : a.children("argumentList", "argument"))
                args.add(new Action.Argument(arg.text("name"), "out".equalsIgnoreCase(arg.text("direction")),
                        arg.text("relatedStateVariable")));
            actions.add(new Action(a.text("name"), args.toArray(new Action.Argument[0])));
        }
        List<StateVariable> vars = new ArrayList<>();
        for (XmlElement v : scpd.children("serviceStateTable", "stateVariable")) {
            List<String> allowed = new ArrayList<>();
            // Values are trimmed. An absent or empty list becomes null in the type details rather
            // than an empty array.
            for (XmlElement av : v.children("allowedValueList", "allowedValue")) allowed.add(av.text());
            XmlElement r = v.child("allowedValueRange");
            StateVariable.AllowedValueRange range = null;
            if (r != null) {
                try {
                    // A missing minimum or maximum passes null to Long.parseLong, which throws
                    // NumberFormatException, so it ends as a ValidationException just like a
                    // non-numeric value. An absent step defaults to 1, so minimum 0, maximum 100
                    // and no step give the range 0..100 with step 1.
                    range = new StateVariable.AllowedValueRange(Long.parseLong(r.text("minimum")),
                            Long.parseLong(r.text("maximum")), r.child("step") == null ? 1 : Long.parseLong(r.text("step")));
                } catch (NumberFormatException e) {
                    throw new Utils.ValidationException("Invalid allowedValueRange of " + v.text("name") + ": " + e.getMessage());
                }
            }
            // Events are sent unless the attribute says "no" in any case, so a missing sendEvents
            // counts as yes.
            vars.add(new StateVariable(v.text("name"), !"no".equalsIgnoreCase(v.attributes.get("sendEvents")),
                    new StateVariable.TypeDetails(v.text("dataType"), v.text("defaultValue"),
                            allowed.isEmpty() ? null : allowed.toArray(new String[0]), range)));
        }
        return new RemoteService(undescribed.serviceType, undescribed.serviceId, undescribed.descriptorURI,
                undescribed.controlURI, undescribed.eventSubscriptionURI, actions.toArray(new Action[0]),
                vars.toArray(new StateVariable[0]));
    }

    /**
     * Elements come in schema order. A null name, data type, default, argument field or range
     * bound is left out because element returns "" for null. A null allowed-value list or range
     * leaves out its whole block.
     */
    public static String generate(Service service) throws Utils.DescriptorBindingException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (Action a : service.getActions()) {
            sb.append("<action>").append(XmlElement.element("name", a.name)).append("<argumentList>");
            for (Action.Argument arg : a.arguments)
                sb.append("<argument>").append(XmlElement.element("name", arg.name))
                        .append(XmlElement.element("direction", arg.out ? "out" : "in"))
                        .append(XmlElement.element("relatedStateVariable", arg.relatedStateVariable)).append("</argument>");
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        for (StateVariable v : service.getStateVariables()) {
            // sendEvents is always written, as "yes" or "no", and describe reads either one back
            // to the same flag.
            sb.append("<stateVariable sendEvents=\"").append(v.sendEvents ? "yes" : "no").append("\">")
                    .append(XmlElement.element("name", v.name)).append(XmlElement.element("dataType", v.type.datatype))
                    .append(XmlElement.element("defaultValue", v.type.defaultValue));
            if (v.type.allowedValues != null) {
                sb.append("<allowedValueList>");
                for (String s : v.type.allowedValues) sb.append(XmlElement.element("allowedValue", s));
                sb.append("</allowedValueList>");
            }
            StateVariable.AllowedValueRange r = v.type.allowedValueRange;
            if (r != null)
                sb.append("<allowedValueRange>").append(XmlElement.element("minimum", r.minimum))
                        .append(XmlElement.element("maximum", r.maximum)).append(XmlElement.element("step", r.step))
                        .append("</allowedValueRange>");
            sb.append("</stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }
}
