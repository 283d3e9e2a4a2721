package org.cynovel.support.model;

/**
 * A upnp:class value such as "object.item.audioItem.musicTrack".
 */
public class DidlClass {

    final public String value;

    public DidlClass(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
