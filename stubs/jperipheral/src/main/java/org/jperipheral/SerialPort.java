// Replacement for the org.jperipheral serial port library (not served by any registry): serial
// ports are mapped to TCP endpoints by the system property jperipheral.ports (NAME=host:port,...).
package org.jperipheral;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A serial port, known by its name; the device behind it answers at a TCP endpoint. */
public class SerialPort implements Peripheral {
  public enum BaudRate { _115200 }

  public enum DataBits { EIGHT }

  public enum Parity { NONE }

  public enum StopBits { ONE }

  public enum FlowControl { NONE }

  private final String name;

  public SerialPort(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Opens the port: connects to the endpoint that jperipheral.ports gives this name, waiting at
   * most the given time. Completion handlers of the channel run on the group's executor.
   */
  public SerialChannel newAsynchronousChannel(PeripheralChannelGroup group, long timeout,
      TimeUnit unit) throws PeripheralNotFoundException, PeripheralInUseException {
    String endpoint = Peripherals.endpoints().get(name);
    int colon = endpoint == null ? -1 : endpoint.lastIndexOf(':');
    if (colon < 0) {
      throw new PeripheralNotFoundException(name + " is not listed in "
          + Peripherals.PORTS_PROPERTY + " (NAME=host:port,...)");
    }
    InetSocketAddress address;
    try {
      address = new InetSocketAddress(endpoint.substring(0, colon),
          Integer.parseInt(endpoint.substring(colon + 1)));
    } catch (IllegalArgumentException e) {
      throw new PeripheralNotFoundException(name + ": bad endpoint " + endpoint, e);
    }
    SerialChannel.claim(name);
    AsynchronousSocketChannel socket = null;
    try {
      socket = AsynchronousSocketChannel.open(group.socketGroup());
      socket.connect(address).get(timeout, unit);
      return new SerialChannel(name, socket, group.executor());
    } catch (IOException | ExecutionException | TimeoutException | InterruptedException e) {
      SerialChannel.release(name);
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e2) {
          e.addSuppressed(e2);
        }
      }
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new PeripheralNotFoundException(name + ": nothing answers at " + endpoint, e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SerialPort && ((SerialPort) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
