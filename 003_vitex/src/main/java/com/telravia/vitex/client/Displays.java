/*
 * Builds Display objects from server GET entities for other classes in this package.
 */
package com.telravia.vitex.client;

import com.google.inject.Inject;
import com.telravia.vitex.rest.DisplayEntity;

import java.io.IOException;
import java.net.URI;

/**
 * A client class for dealing with {@link Display} instances.
 */
public class Displays {
    private final Operations operations;

    @Inject
    private Displays(final Operations operations) {
        this.operations = operations;
    }

    /*package*/ Display getByEntity(
            final URI uri,
            final DisplayEntity.GetDisplay entity) throws IOException {
        assert null != uri;
        assert null != entity;

        final Display result = new Display(
                entity.getEdid(),
                entity.getParentPort());
        result.setUri(uri);
        // Clears the flag so a freshly loaded display is reported as unchanged from the server
        // copy.
        result.setModified(false);

        return result;
    }
}
