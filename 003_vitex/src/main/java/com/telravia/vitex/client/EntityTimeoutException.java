/*
 * Checked exception that the save methods throw when the server answers 404 Not Found.
 */
package com.telravia.vitex.client;

public class EntityTimeoutException extends Exception {
    private static final long serialVersionUID = 0;

    public EntityTimeoutException(final String message) {
        super(message);
    }
}
