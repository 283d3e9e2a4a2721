/*
 * Models a DIDL-Lite container and its specialised kinds, keeping metadata as typed Property
 * objects handled through DIDLObject methods. Single-valued accessors use getFirstPropertyValue
 * and replaceFirstProperty. Multi-valued setters first call removeProperties for their property
 * type, then add one property per element, and getPropertyValues reads them back. Each nested
 * subclass fixes its DidlClass through a static CLASS constant, either passed up the constructor
 * chain or assigned to clazz afterwards. The storage constructors store an optional value only
 * when it is non-null.
 */
package org.cynovel.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DIDLContainer extends DIDLObject {

    /**
     * Taken as given by the constructor and not derived from items, which starts empty, so it can
     * differ from items.size().
     */
    final public int childCount;
    
    /**
     * Only the five-argument constructor sets this from an argument; every other path sets it to
     * false.
     */
    final public boolean searchable;
    
    /**
     * Starts empty in every constructor, and nothing in this class adds to it.
     */
    final public List<DIDLItem> items;
    /**
     * These two lists also start empty in every constructor. Being public final lists, they are
     * filled in place by callers.
     */
    final public List<DidlClass> createClasses;
    final public List<DidlClass> searchClasses;
    
    /**
     * Sets restricted and searchable directly, and leaves title, creator and class to the
     * superclass's three-argument constructor.
     */
    public DIDLContainer(String id,
                         String parentID,
                         boolean restricted,
                         int childCount,
                         boolean searchable) {
        super(id, parentID, restricted);
        this.childCount = childCount;
        this.searchable = searchable;
        this.items = new ArrayList();
        this.createClasses = new ArrayList();
        this.searchClasses = new ArrayList();
    }

    public DIDLContainer(String id,
                         String parentID,
                         String title,
                         String creator,
                         DidlClass clazz,
                         int childCount) {
        // Passes fixed values to the superclass: true, a null, and three fresh lists. What those
        // positions mean is defined by DIDLObject.
        super(id, parentID, title, creator, true, null, clazz, new ArrayList(), new ArrayList(), new ArrayList());
        this.childCount = childCount;
        // Every nested subclass reaches this constructor, so all of them are built with searchable
        // false.
        this.searchable = false;
        this.createClasses = new ArrayList();
        this.searchClasses = new ArrayList();
        this.items = new ArrayList();
    }

    public DIDLContainer(String id, String parentID, String title) {
        // Title-only form: null creator and class, and child count 0.
        this(id, parentID, title, null, null, 0);
    }

    /* -- Property Access Methods -- */

    public String getDescription() {
        return getFirstPropertyValue(Property.DC.DESCRIPTION.class);
    }

    public void setDescription(String description) {
        // Single-valued: goes through replaceFirstProperty rather than adding a new property.
        replaceFirstProperty(new Property.DC.DESCRIPTION(description));
    }

    public String getLongDescription() {
        return getFirstPropertyValue(Property.UPNP.LONG_DESCRIPTION.class);
    }

    public void setLongDescription(String description) {
        replaceFirstProperty(new Property.UPNP.LONG_DESCRIPTION(description));
    }

    public String getDate() {
        return getFirstPropertyValue(Property.DC.DATE.class);
    }

    public void setDate(String date) {
        replaceFirstProperty(new Property.DC.DATE(date));
    }

    public String getFirstRights() {
        return getFirstPropertyValue(Property.DC.RIGHTS.class);
    }

    public Collection<String> getRights() {
        return getPropertyValues(Property.DC.RIGHTS.class);
    }

    public void setRights(Collection<String> rights) {
        // Removal runs before the loop. An empty collection leaves no rights, and a null
        // collection throws NullPointerException after the old rights are already gone.
        removeProperties(Property.DC.RIGHTS.class);
        for (String right : rights) {
            addProperty(new Property.DC.RIGHTS(right));
        }
    }

    public DIDLItem.Person getFirstContributor() {
        return getFirstPropertyValue(Property.DC.CONTRIBUTOR.class);
    }

    public Collection<DIDLItem.Person> getContributors() {
        return getPropertyValues(Property.DC.CONTRIBUTOR.class);
    }

    public void setContributors(Collection<DIDLItem.Person> contributors) {
        // Same remove-then-add pattern as setRights, with the same behaviour on empty or null
        // input.
        removeProperties(Property.DC.CONTRIBUTOR.class);
        for (DIDLItem.Person p : contributors) {
            addProperty(new Property.DC.CONTRIBUTOR(p));
        }
    }

    public StorageMedium getStorageMedium() {
        return getFirstPropertyValue(Property.UPNP.STORAGE_MEDIUM.class);
    }

    /**
     * Package-private, so outside this package a storage medium can only be set through the
     * StorageSystem or StorageVolume constructor.
     */
    void setStorageMedium(StorageMedium storageMedium) {
        replaceFirstProperty(new Property.UPNP.STORAGE_MEDIUM(storageMedium));
    }

    public DIDLItem.Person.PersonWithRole getFirstArtist() {
        // Artist values carry a role in addition to the person.
        return getFirstPropertyValue(Property.UPNP.ARTIST.class);
    }

    public Collection<DIDLItem.Person.PersonWithRole> getArtists() {
        return getPropertyValues(Property.UPNP.ARTIST.class);
    }
    
    public void setArtists(Collection<DIDLItem.Person.PersonWithRole> artists) {
        // Replaces all artists; the input order is the order of the addProperty calls.
        removeProperties(Property.UPNP.ARTIST.class);
        for (DIDLItem.Person.PersonWithRole artist : artists) {
            addProperty(new Property.UPNP.ARTIST(artist));
        }
    }

    public String getFirstGenre() {
        return getFirstPropertyValue(Property.UPNP.GENRE.class);
    }

    public Collection<String> getGenres() {
        return getPropertyValues(Property.UPNP.GENRE.class);
    }

    public void setGenres(Collection<String> genres) {
        // Same remove-then-add pattern; an empty collection clears all genres.
        removeProperties(Property.UPNP.GENRE.class);
        for (String genre : genres) {
            addProperty(new Property.UPNP.GENRE(genre));
        }
    }

    public DIDLItem.Person getFirstProducer() {
        return getFirstPropertyValue(Property.UPNP.PRODUCER.class);
    }

    public Collection<DIDLItem.Person> getProducers() {
        return getPropertyValues(Property.UPNP.PRODUCER.class);
    }

    public void setProducers(Collection<DIDLItem.Person> persons) {
        // Same remove-then-add pattern, applied to producers.
        removeProperties(Property.UPNP.PRODUCER.class);
        for (DIDLItem.Person person : persons) {
            addProperty(new Property.UPNP.PRODUCER(person));
        }
    }

    public String getLanguage() {
        return getFirstPropertyValue(Property.DC.LANGUAGE.class);
    }

    public void setLanguage(String language) {
        replaceFirstProperty(new Property.DC.LANGUAGE(language));
    }

    /* -- Specialized Types -- */

    public static class StorageFolder extends DIDLContainer {

        /**
         * Inside this class, CLASS names this constant and hides the container-level one.
         */
        static final DidlClass CLASS = new DidlClass("object.container.storageFolder");

        public StorageFolder(String id,
                                String parentID,
                                String title,
                                String creator,
                                Integer childCount,
                                Long storageUsed) {

            // childCount is an Integer unboxed into the int parameter, so a null childCount throws
            // NullPointerException before any property is set.
            super(id, parentID, title, creator, CLASS, childCount);

            // A null storageUsed leaves the property absent instead of storing a null.
            if (storageUsed != null)
                setStorageUsed(storageUsed);
        }

        public Long getStorageUsed() {
            // StorageFolder does not extend Storage, so it declares its own storage-used
            // accessors, matching those in Storage.
            return getFirstPropertyValue(Property.UPNP.STORAGE_USED.class);
        }

        void setStorageUsed(Long storageUsed) {
            replaceFirstProperty(new Property.UPNP.STORAGE_USED(storageUsed));
        }
    }

    /**
     * Shared base of StorageSystem and StorageVolume. The setters are package-private, so outside
     * this package the values come only from the subclass constructors.
     */
    public static abstract class Storage extends DIDLContainer {

        Storage(String id,
                            String parentID,
                            String title,
                            String creator,
                            DidlClass clazz,
                            Integer childCount) {
            // As in StorageFolder, a null childCount fails at unboxing.
            super(id, parentID, title, creator, clazz, childCount);
        }

        public Long getStorageTotal() {
            return getFirstPropertyValue(Property.UPNP.STORAGE_TOTAL.class);
        }

        void setStorageTotal(Long storageTotal) {
            replaceFirstProperty(new Property.UPNP.STORAGE_TOTAL(storageTotal));
        }

        public Long getStorageUsed() {
            return getFirstPropertyValue(Property.UPNP.STORAGE_USED.class);
        }

        void setStorageUsed(Long storageUsed) {
            replaceFirstProperty(new Property.UPNP.STORAGE_USED(storageUsed));
        }

        public Long getStorageFree() {
            return getFirstPropertyValue(Property.UPNP.STORAGE_FREE.class);
        }

        void setStorageFree(Long storageFree) {
            replaceFirstProperty(new Property.UPNP.STORAGE_FREE(storageFree));
        }

        public static class StorageSystem extends Storage {

            static final DidlClass CLASS = new DidlClass("object.container.storageSystem");

            public StorageSystem(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount,
                                    Long storageTotal,
                                    Long storageUsed,
                                    Long storageFree,
                                    Long storageMaxPartition,
                                    StorageMedium storageMedium) {

                // The class is fixed before any optional property is set.
                super(id, parentID, title, creator, CLASS, childCount);

                // Each of the five optional values is stored only when non-null, and each one
                // independently, so any subset may be present.
                if (storageTotal != null)
                    setStorageTotal(storageTotal);

                if (storageUsed != null)
                    setStorageUsed(storageUsed);

                if (storageFree != null)
                    setStorageFree(storageFree);

                // Max partition exists only on StorageSystem, not on StorageVolume.
                if (storageMaxPartition != null)
                    setStorageMaxPartition(storageMaxPartition);

                if (storageMedium != null)
                    setStorageMedium(storageMedium);
            }

            public Long getStorageMaxPartition() {
                return getFirstPropertyValue(Property.UPNP.STORAGE_MAX_PARTITION.class);
            }

            void setStorageMaxPartition(Long storageMaxPartition) {
                replaceFirstProperty(new Property.UPNP.STORAGE_MAX_PARTITION(storageMaxPartition));
            }
        }

        public static class StorageVolume extends Storage {

            static final DidlClass CLASS = new DidlClass("object.container.storageVolume");

            public StorageVolume(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount,
                                    Long storageTotal,
                                    Long storageUsed,
                                    Long storageFree,
                                    StorageMedium storageMedium) {

                // Same as StorageSystem, minus the max-partition value.
                super(id, parentID, title, creator, CLASS, childCount);

                if (storageTotal != null)
                    setStorageTotal(storageTotal);

                if (storageUsed != null)
                    setStorageUsed(storageUsed);

                if (storageFree != null)
                    setStorageFree(storageFree);

                if (storageMedium != null)
                    setStorageMedium(storageMedium);
            }
        }

    }

    public static class PlaylistContainer extends DIDLContainer {

        static final DidlClass CLASS = new DidlClass("object.container.playlistContainer");

        public PlaylistContainer(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount) {
            // Only fixes the class; a null childCount fails at unboxing.
            super(id, parentID, title, creator, CLASS, childCount);
        }
    }

    public static class PersonContainer extends DIDLContainer {

        static final DidlClass CLASS = new DidlClass("object.container.person");

        /**
         * Package-private, so outside this package a person container can be created only as a
         * MusicArtist.
         */
        PersonContainer(String id,
                            String parentID,
                            String title,
                            String creator,
                            Integer childCount) {
            super(id, parentID, title, creator, CLASS, childCount);
        }

        public static class MusicArtist extends PersonContainer {

            static final DidlClass CLASS = new DidlClass("object.container.person.musicArtist");

            public MusicArtist(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount) {
                super(id, parentID, title, creator, childCount);
                // The PersonContainer constructor first passes its own CLASS; this line then
                // overwrites clazz, so a MusicArtist ends up with the musicArtist class. Here
                // CLASS names the nested constant.
                this.clazz = CLASS;
            }

            public URI getArtistDiscographyURI() {
                return getFirstPropertyValue(Property.UPNP.ARTIST_DISCO_URI.class);
            }

            public void setArtistDiscographyURI(URI uri) {
                // Stored as a single URI property, replacing the first one through
                // replaceFirstProperty.
                replaceFirstProperty(new Property.UPNP.ARTIST_DISCO_URI(uri));
            }
        }

    }

    public static class GenreContainer extends DIDLContainer {

        static final DidlClass CLASS = new DidlClass("object.container.genre");

        /**
         * Package-private; outside this package only MusicGenre or MovieGenre can be created.
         */
        GenreContainer(String id,
                            String parentID,
                            String title,
                            String creator,
                            Integer childCount) {
            super(id, parentID, title, creator, CLASS, childCount);
        }

        public static class MusicGenre extends GenreContainer {

            static final DidlClass CLASS = new DidlClass("object.container.genre.musicGenre");

            public MusicGenre(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount) {
                super(id, parentID, title, creator, childCount);
                // Overwrites the genre class that GenreContainer's constructor set, leaving the
                // musicGenre class.
                this.clazz = CLASS;
            }
        }

        public static class MovieGenre extends GenreContainer {

            static final DidlClass CLASS = new DidlClass("object.container.genre.movieGenre");

            public MovieGenre(String id,
                                    String parentID,
                                    String title,
                                    String creator,
                                    Integer childCount) {
                super(id, parentID, title, creator, childCount);
                // Same overwrite as MusicGenre, leaving the movieGenre class.
                this.clazz = CLASS;
            }
        }

    }

    public static class Album extends DIDLContainer {

        static final DidlClass CLASS = new DidlClass("object.container.album");

        /**
         * Package-private and with no nested subclass, so an Album can only be built from within
         * this package.
         */
        Album(String id,
                String parentID,
                String title,
                String creator,
                Integer childCount) {
            super(id, parentID, title, creator, CLASS, childCount);
        }

        public URI getFirstRelation() {
            return getFirstPropertyValue(Property.DC.RELATION.class);
        }

        public Collection<URI> getRelations() {
            return getPropertyValues(Property.DC.RELATION.class);
        }

        public void setRelations(Collection<URI> relations) {
            // Same remove-then-add pattern as setRights; a null collection throws only after the
            // old relations are removed.
            removeProperties(Property.DC.RELATION.class);
            for (URI relation : relations) {
                addProperty(new Property.DC.RELATION(relation));
            }
        }

        public DIDLItem.Person getFirstPublisher() {
            return getFirstPropertyValue(Property.DC.PUBLISHER.class);
        }

        public Collection<DIDLItem.Person> getPublishers() {
            return getPropertyValues(Property.DC.PUBLISHER.class);
        }

        public void setPublishers(Collection<DIDLItem.Person> publishers) {
            // Same remove-then-add pattern, applied to publishers.
            removeProperties(Property.DC.PUBLISHER.class);
            for (DIDLItem.Person publisher : publishers) {
                addProperty(new Property.DC.PUBLISHER(publisher));
            }
        }

    }

}
