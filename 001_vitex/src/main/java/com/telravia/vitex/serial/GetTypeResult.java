/*
 * Immutable value built by GetTypeParser from a get-type reply: device type, three firmware
 * version numbers and an output port count. It also supplies a dotted version string for display.
 */
package com.telravia.vitex.serial;

import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

class GetTypeResult {
  private final DeviceType type;
  private final int firmwareMajorVersion;
  private final int firmwareMinorVersion;
  private final int firmwareBuildNumber;
  private final int outputPorts;

  public GetTypeResult(DeviceType type, int firmwareMajorVersion, int firmwareMinorVersion, int firmwareBuildNumber, int outputPorts) {
    this.type = type;
    this.firmwareMajorVersion = firmwareMajorVersion;
    this.firmwareMinorVersion = firmwareMinorVersion;
    this.firmwareBuildNumber = firmwareBuildNumber;
    this.outputPorts = outputPorts;
  }

  public DeviceType getType() {
    return type;
  }

  public int getFirmwareMajorVersion() {
    return firmwareMajorVersion;
  }

  public int getFirmwareMinorVersion() {
    return firmwareMinorVersion;
  }

  public int getFirmwareBuildNumber() {
    return firmwareBuildNumber;
  }

  /**
   * Joins the three numbers with dots, with no padding. Major 1, minor 2, build 255 gives
   * "1.2.255".
   */
  public String getFirmwareVersion() {
      return "" + firmwareMajorVersion + "." + firmwareMinorVersion + "." + firmwareBuildNumber;
  }

  public int getOutputPorts() {
    return outputPorts;
  }

  @Override
  public String toString() {
    return (new ToJsonString(getClass().getName()))
        .putAllFields(GetTypeResult.class, this)
        .toString();
  }
}
