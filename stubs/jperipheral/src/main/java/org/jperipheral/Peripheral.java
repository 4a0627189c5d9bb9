// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

/** A named device attached to this machine. */
public interface Peripheral {
  String getName();
}
