package org.cynovel.support.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object of a DIDL-Lite document (a container or an item): its attributes, title, creator, class, resources
 * and further properties.
 */
public abstract class DIDLObject {

    final public String id;
    final public String parentID;
    public String title;
    public String creator;
    final public boolean restricted;
    /**
     * upnp:writeStatus (WRITABLE, PROTECTED, NOT_WRITABLE, UNKNOWN or MIXED), null when absent.
     */
    public String writeStatus;
    public DidlClass clazz;
    final public List<Res> resources;
    final public List<Property<?>> properties;
    /**
     * Text of the desc elements.
     */
    final public List<String> descMetadata;

    DIDLObject(String id, String parentID, boolean restricted) {
        this(id, parentID, null, null, restricted, null, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    DIDLObject(String id, String parentID, String title, String creator, boolean restricted, String writeStatus,
               DidlClass clazz, List<Res> resources, List<Property<?>> properties, List<String> descMetadata) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        this.restricted = restricted;
        this.writeStatus = writeStatus;
        this.clazz = clazz;
        this.resources = resources;
        this.properties = properties;
        this.descMetadata = descMetadata;
    }

    public void addProperty(Property<?> property) {
        properties.add(property);
    }

    /**
     * Puts the property in the place of the first one of its class, or adds it when there is none.
     */
    public void replaceFirstProperty(Property<?> property) {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getClass() == property.getClass()) {
                properties.set(i, property);
                return;
            }
        }
        addProperty(property);
    }

    public void removeProperties(Class<? extends Property<?>> type) {
        for (Iterator<Property<?>> it = properties.iterator(); it.hasNext(); ) {
            if (type.isInstance(it.next()))
                it.remove();
        }
    }

    public <V> V getFirstPropertyValue(Class<? extends Property<V>> type) {
        List<V> values = getPropertyValues(type);
        return values.isEmpty() ? null : values.get(0);
    }

    public <V> List<V> getPropertyValues(Class<? extends Property<V>> type) {
        List<V> values = new ArrayList<>();
        for (Property<?> p : properties) {
            if (type.isInstance(p))
                values.add(type.cast(p).value);
        }
        return values;
    }
}
