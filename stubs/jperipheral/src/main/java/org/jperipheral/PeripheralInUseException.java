// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.io.IOException;

/** Signalled when a peripheral is already opened by another channel. */
public class PeripheralInUseException extends IOException {
  public PeripheralInUseException(String message) {
    super(message);
  }
}
