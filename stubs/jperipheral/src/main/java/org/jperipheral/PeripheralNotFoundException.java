// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.io.IOException;

/** Signalled when a peripheral is not configured or nothing answers at its endpoint. */
public class PeripheralNotFoundException extends IOException {
  public PeripheralNotFoundException(String message) {
    super(message);
  }

  public PeripheralNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
