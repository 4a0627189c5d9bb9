/*
 * Handles replies whose payload is returned without interpretation. After requestFailed checks the
 * response type, the handler receives the data buffer positioned just past that type byte.
 */
package com.telravia.vitex.serial;

import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

final class OpaqueDataParser<A> extends GetPropertyParser<ByteBuffer, A> {
  public OpaqueDataParser(CompletionHandler<? super ByteBuffer, A> handler) {
    super(handler);
  }

  @Override
  public void completed(SerialPacket result, A attachment) {
    ByteBuffer data = result.getData();
    if (requestFailed(data, attachment)) {
      return;
    }
    handler.completed(data, attachment);
  }

  @Override
  public String toString() {
    return
        super.toString(
        new ToJsonString(getClass().getName()))
        .putAllFields(OpaqueDataParser.class, this)
        .toString();
  }
}
