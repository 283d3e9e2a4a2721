package org.cynovel.support.model;

/**
 * A DIDL item: an object that is no container, with refID pointing to the item it references, if any.
 */
public class DIDLItem extends DIDLObject {

    final public String refID;

    public DIDLItem(String id, String parentID, boolean restricted, String refID) {
        super(id, parentID, restricted);
        this.refID = refID;
    }

    /**
     * A person named in a property (creator, contributor, publisher, producer).
     */
    public static class Person {

        final public String name;

        public Person(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * A person with the role that the element's role attribute gives, e.g. "Performer"; null when absent.
         */
        public static class PersonWithRole extends Person {

            final public String role;

            public PersonWithRole(String name, String role) {
                super(name);
                this.role = role;
            }
        }
    }
}
