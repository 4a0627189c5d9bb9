/*
 * Thrown by ResponseType.INVALID_PARAMETER_COUNT; passes null message and cause to
 * ParsingException.
 */
package com.telravia.vitex.serial;

public class InvalidParameterCount extends ParsingException {
  public InvalidParameterCount() {
    super(null, null);
  }
}
