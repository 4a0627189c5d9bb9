/*
 * Describes a device found on a serial port: its DeviceId, built from the port and path, plus its
 * type, firmware version string and output port count. The constructor enforces that type is
 * present, while DeviceId checks the port and path.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.jperipheral.SerialPort;

public class SerialDevice {
  private final DeviceId id;
  private final DeviceType type;
  private final String firmwareVersion;
  private final int outputPorts;

  public SerialDevice(SerialPort serverPort, ByteBuffer path, DeviceType type, String firmwareVersion, int outputPorts) {
    Preconditions.checkNotNull(type, "type may not be null");
    // A null version is allowed, but "" or whitespace is rejected with IllegalArgumentException.
    Preconditions.checkArgument(firmwareVersion == null || !firmwareVersion.trim().isEmpty(), "firmwareVersion may not be an empty string");
    // DeviceId rejects a null port or path with NullPointerException.
    this.id = new DeviceId(serverPort, path);
    this.type = type;
    this.firmwareVersion = firmwareVersion;
    this.outputPorts = outputPorts;
  }

  public DeviceId getId() {
    return id;
  }

  public DeviceType getType() {
    return type;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public int getOutputPorts() {
    return outputPorts;
  }

  /**
   * Lets subclasses add their own fields to the same JSON generator before toString renders it.
   */
  protected ToJsonString toString(ToJsonString generator) {
    return generator
        .putAllFields(SerialDevice.class, this);
  }

  @Override
  public String toString() {
    return toString(new ToJsonString(getClass().getName()))
        .toString();
  }
}
