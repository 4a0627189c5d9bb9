/*
 * Checked exception whose message is the given path resolved to an absolute path.
 */
package com.telravia.vitex.client;

import java.nio.file.Path;

public class InvalidFirmwareException extends Exception {
    private static final long serialVersionUID = 0;

    public InvalidFirmwareException(final Path path) {
        super(path.toAbsolutePath().toString());
    }
}
