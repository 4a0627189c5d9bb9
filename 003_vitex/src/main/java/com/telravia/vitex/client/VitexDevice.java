/*
 * Declares a device's editable name and its firmware URI, which can only be read here.
 */
package com.telravia.vitex.client;

import java.net.URI;

public interface VitexDevice {
    String getName();

    void setName(String name);

    URI getFirmware();
}
