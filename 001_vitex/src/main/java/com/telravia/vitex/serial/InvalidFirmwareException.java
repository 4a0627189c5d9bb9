/*
 * Thrown by ResponseType.FIRMWARE_CORRUPT; passes null message and cause to ParsingException.
 */
package com.telravia.vitex.serial;

public class InvalidFirmwareException extends ParsingException {
  public InvalidFirmwareException() {
    super(null, null);
  }
}
