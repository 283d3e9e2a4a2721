/*
 * Wraps the typed value of one dc: or upnp: element of a DIDL object; each nested subclass fixes
 * the value type (String, Long, URI, Person or StorageMedium), and the subclass itself serves as
 * the key. DIDLParser creates them by element name, and DIDLObject finds them again by class, with
 * isInstance for lookups and removal and exact getClass for replaceFirstProperty.
 */
package org.cynovel.support.model;

import java.net.URI;

/**
 * A property of a DIDL object: the value of one dc: or upnp: element.
 */
public abstract class Property<V> {

    /**
     * Final and set once; no constructor checks it for null.
     */
    final public V value;

    /**
     * Package-private, so only classes in this package, such as the nested ones below, can add
     * property kinds.
     */
    Property(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // String.valueOf prints a null value as "null"; Person and StorageMedium print their plain
        // text.
        return String.valueOf(value);
    }

    /**
     * Dublin Core elements (dc:).
     */
    public static class DC {

        public static class DESCRIPTION extends Property<String> {
            public DESCRIPTION(String value) { super(value); }
        }

        public static class DATE extends Property<String> {
            public DATE(String value) { super(value); }
        }

        public static class RIGHTS extends Property<String> {
            public RIGHTS(String value) { super(value); }
        }

        public static class LANGUAGE extends Property<String> {
            public LANGUAGE(String value) { super(value); }
        }

        public static class CONTRIBUTOR extends Property<DIDLItem.Person> {
            public CONTRIBUTOR(DIDLItem.Person value) { super(value); }
        }

        public static class PUBLISHER extends Property<DIDLItem.Person> {
            public PUBLISHER(DIDLItem.Person value) { super(value); }
        }

        public static class RELATION extends Property<URI> {
            public RELATION(URI value) { super(value); }
        }
    }

    /**
     * UPnP elements (upnp:).
     */
    public static class UPNP {

        public static class LONG_DESCRIPTION extends Property<String> {
            public LONG_DESCRIPTION(String value) { super(value); }
        }

        public static class GENRE extends Property<String> {
            public GENRE(String value) { super(value); }
        }

        public static class ARTIST extends Property<DIDLItem.Person.PersonWithRole> {
            public ARTIST(DIDLItem.Person.PersonWithRole value) { super(value); }
        }

        public static class PRODUCER extends Property<DIDLItem.Person> {
            public PRODUCER(DIDLItem.Person value) { super(value); }
        }

        public static class ARTIST_DISCO_URI extends Property<URI> {
            public ARTIST_DISCO_URI(URI value) { super(value); }
        }

        public static class STORAGE_MEDIUM extends Property<StorageMedium> {
            public STORAGE_MEDIUM(StorageMedium value) { super(value); }
        }

        /**
         * The four storage sizes are Long values that DIDLParser reads with Long.valueOf, so a
         * non-number fails before the property is created.
         */
        public static class STORAGE_TOTAL extends Property<Long> {
            public STORAGE_TOTAL(Long value) { super(value); }
        }

        public static class STORAGE_USED extends Property<Long> {
            public STORAGE_USED(Long value) { super(value); }
        }

        public static class STORAGE_FREE extends Property<Long> {
            public STORAGE_FREE(Long value) { super(value); }
        }

        public static class STORAGE_MAX_PARTITION extends Property<Long> {
            public STORAGE_MAX_PARTITION(Long value) { super(value); }
        }
    }
}
