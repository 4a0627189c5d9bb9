/*
 * Parses the reply to an audio-enabled query into a Boolean. After GetPropertyParser.requestFailed
 * consumes and checks the response type, exactly one payload byte must remain. A 0 gives false and
 * a 1 gives true. A wrong value, trailing bytes or a missing byte each go to the handler as a
 * ParsingException.
 */
package com.telravia.vitex.serial;

import com.google.common.primitives.UnsignedBytes;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

final class AudioEnabledParser<A> extends GetPropertyParser<Boolean, A> {
  public AudioEnabledParser(CompletionHandler<? super Boolean, A> handler) {
    super(handler);
  }

  @Override
  public void completed(SerialPacket result, A attachment) {
    ByteBuffer data = result.getData();
    // requestFailed has already told the handler about an error response, so returning here stops
    // the handler from being notified twice.
    if (requestFailed(data, attachment)) {
      return;
    }
    try {
      // The byte is read unsigned, so a raw 0xff is reported as 255 rather than -1.
      int audioEnabledIndex = UnsignedBytes.toInt(data.get());
      boolean audioEnabled;
      switch (audioEnabledIndex) {
        case 0:
          audioEnabled = false;
          break;
        case 1:
          audioEnabled = true;
          break;
        default:
          failed(new ParsingException("Unexpected response: " + audioEnabledIndex), attachment);
          return;
      }
      // A reply of [0, 1, 7] has one byte left after the flag, so it fails even though the flag
      // itself was valid.
      if (data.hasRemaining()) {
        failed(new ParsingException("Data contains " + data.remaining() + " unexpected bytes", null), attachment);
      } else {
        handler.completed(audioEnabled, attachment);
      }
    } catch (BufferUnderflowException e) {
      // Covers an empty payload, where data.get() underflows before any flag is read.
      failed(new ParsingException("Data is missing bytes", e), attachment);
    }
  }

  @Override
  public String toString() {
    return
        super.toString(
            new ToJsonString(getClass().getName()))
        .putAllFields(AudioEnabledParser.class, this)
        .toString();
  }
}
