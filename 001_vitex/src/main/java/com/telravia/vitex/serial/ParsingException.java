package com.telravia.vitex.serial;

/**
 * Signalled when a frame or a response cannot be decoded, or when a device answers with an error
 * response type.
 */
public class ParsingException extends Exception {
  public ParsingException(String message) {
    super(message);
  }

  public ParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
