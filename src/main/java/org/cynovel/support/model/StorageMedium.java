package org.cynovel.support.model;

/**
 * A upnp:storageMedium value such as "HDD", "CD-DA" or "NETWORK", or a vendor's own.
 */
public class StorageMedium {

    final public String value;

    public StorageMedium(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
