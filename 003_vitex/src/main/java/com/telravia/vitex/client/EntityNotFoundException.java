package com.telravia.vitex.client;

/**
 * Indicates that the requested entity was not found.
 */
public class EntityNotFoundException extends Exception {
    /**
     * The serialVersionUID is pinned at 0 for the serialized form.
     */
    private static final long serialVersionUID = 0;

    public EntityNotFoundException(final String message) {
        super(message);
    }
}
