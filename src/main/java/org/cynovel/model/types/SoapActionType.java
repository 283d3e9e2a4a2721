package org.cynovel.model.types;

/**
 * The value of a SOAPACTION header, "service type#action name" (or the control namespace for
 * QueryStateVariable).
 */
public final class SoapActionType {

    public final String namespace;
    public final String actionName;

    public SoapActionType(TypeBase.ServiceType serviceType, String actionName) {
        this(serviceType.toString(), actionName);
    }

    private SoapActionType(String namespace, String actionName) {
        this.namespace = namespace;
        this.actionName = actionName;
    }

    public static SoapActionType valueOf(String s) {
        s = s.trim();
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        int i = s.indexOf('#');
        if (i <= 0 || i == s.length() - 1) throw new IllegalArgumentException("Not a SOAP action: " + s);
        return new SoapActionType(s.substring(0, i), s.substring(i + 1));
    }

    /**
     * The service type, or null when the namespace is not one (QueryStateVariable).
     */
    public TypeBase.ServiceType getServiceType() {
        try {
            return TypeBase.ServiceType.valueOf(namespace);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + "#" + actionName;
    }
}
