// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lists the peripherals of this machine: the serial ports named by jperipheral.ports. */
public class Peripherals {
  /** The system property that maps each port name to a TCP endpoint. */
  public static final String PORTS_PROPERTY = "jperipheral.ports";

  /** Returns the configured serial ports, in the order the setting names them. */
  public List<Peripheral> all() {
    List<Peripheral> result = new ArrayList<>();
    for (String name : endpoints().keySet()) {
      result.add(new SerialPort(name));
    }
    return result;
  }

  /** Parses the setting into port name -> "host:port", keeping its order. */
  static Map<String, String> endpoints() {
    Map<String, String> result = new LinkedHashMap<>();
    String value = System.getProperty(PORTS_PROPERTY, "");
    for (String pair : value.split(",")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        result.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
      }
    }
    return result;
  }
}
