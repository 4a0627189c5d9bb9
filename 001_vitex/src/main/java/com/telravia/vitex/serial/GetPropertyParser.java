package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

/**
 * <emphasis>Not</emphasis> thread-safe.
 *
 */
abstract class GetPropertyParser<V, A> implements CompletionHandler<SerialPacket, A> {
  /**
   * Subclasses must finish each response by calling exactly one of this handler's completed or
   * failed methods.
   */
  protected final CompletionHandler<? super V, A> handler;

  public GetPropertyParser(CompletionHandler<? super V, A> handler) {
    Preconditions.checkNotNull(handler, "handler may not be null");
    this.handler = handler;
  }

  /**
   * @param data The property response data. Its position will be advanced past the response type.
   * @param attachment An object to pass on to the handler's {@link CompletionHandler#failed} when or if a failure occurs.
   * @return True iff the request returned an error response and the handler has already been notified.
   */
  public boolean requestFailed(ByteBuffer data, A attachment) {
    // Consumes the response type byte, leaving the buffer positioned at the property payload on
    // success.
    try {
      final ResponseType response = WorkerThread.readResponseType(data);
      response.throwException();
      return false;
    } catch (ParsingException t) {
      // Only ParsingException is caught; other runtime errors propagate to the caller.
      handler.failed(t, attachment);
      return true;
    }
  }

  @Override
  public void failed(Throwable t, A attachment) {
    handler.failed(t, attachment);
  }

  protected ToJsonString toString(ToJsonString generator) {
    return generator.putAllFields(GetPropertyParser.class, this);
  }

  @Override
  public String toString() {
    return toString(new ToJsonString(getClass().getName()))
        .toString();
  }
}
