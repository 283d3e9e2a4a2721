package org.cynovel.model.meta;

import java.net.URI;

/**
 * A device icon: type, size, colour depth, URI and (for a local device) its bytes.
 */
public class Icon {

    public final String mimeType;
    public final int width;
    public final int height;
    public final int depth;
    public final URI uri;
    public final byte[] data;

    public Icon(String mimeType, int width, int height, int depth, URI uri, byte[] data) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.uri = uri;
        this.data = data;
    }
}
