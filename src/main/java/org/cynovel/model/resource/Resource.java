package org.cynovel.model.resource;

import java.net.URI;

/**
 * Something that the HTTP server serves at a path, with the model it serves.
 */
public class Resource<M> {

    public final URI uri;
    public final M model;

    public Resource(URI uri, M model) {
        this.uri = uri;
        this.model = model;
    }
}
