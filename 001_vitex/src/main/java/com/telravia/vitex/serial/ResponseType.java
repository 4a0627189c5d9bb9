/*
 * Lists the response types and attaches to each one the exception it signals. Callers such as
 * GetPropertyParser.requestFailed read a type and then call throwException, so that SUCCESS passes
 * through silently and every other type turns into a ParsingException. Timeouts and illegal state
 * carry the standard Java exception as the cause.
 */
package com.telravia.vitex.serial;

import java.util.concurrent.TimeoutException;

public enum ResponseType {
  /**
   * The only constant that doesn't throw, so after throwException returns, callers can go on to
   * read the payload.
   */
  SUCCESS {
    @Override
    public void throwException() throws ParsingException {
    }
  },
  UNRECOGNIZED_REQUEST {
    @Override
    public void throwException() throws ParsingException {
      throw new UnrecognizedRequestException();
    }
  },
  /**
   * The TimeoutException cause lets handlers tell a device timeout apart from other parsing
   * failures.
   */
  TIMEOUT {
    @Override
    public void throwException() throws ParsingException {
      throw new ParsingException("The request was received but the operation timed out", new TimeoutException());
    }
  },
  UNSUPPORTED_VALUE {
    @Override
    public void throwException() throws ParsingException {
      throw new UnsupportedValueException();
    }
  },
  INVALID_PARAMETER_COUNT {
    @Override
    public void throwException() throws ParsingException {
      throw new InvalidParameterCount();
    }
  },
  ILLEGAL_STATE {
    @Override
    public void throwException() throws ParsingException {
      throw new ParsingException("The request is inappropriate at this time", new IllegalStateException());
    }
  },
  FIRMWARE_CORRUPT {
    @Override
    public void throwException() throws ParsingException {
      throw new InvalidFirmwareException();
    }
  },
  /**
   * Throws the same exception type as UNRECOGNIZED_REQUEST, so handlers can't tell these two
   * responses apart by exception class.
   */
  UNSUPPORTED_REQUEST {
    @Override
    public void throwException() throws ParsingException {
      throw new UnrecognizedRequestException();
    }
  };

  /**
   * Throw an appropriate exception for this response type.
   *
   * @throws ParsingException The exception that a response of the type represented by this constant signals.
   */
  public abstract void throwException() throws ParsingException;
}
