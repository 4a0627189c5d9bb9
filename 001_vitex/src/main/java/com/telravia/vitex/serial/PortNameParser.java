/*
 * Decodes the payload of a port-name reply as UTF-8 text once requestFailed has accepted the
 * response type. The whole remaining payload becomes the name, and invalid UTF-8 fails through the
 * handler as a ParsingException.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Charsets;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;

final class PortNameParser<A> extends GetPropertyParser<String, A> {
  public PortNameParser(CompletionHandler<? super String, A> handler) {
    super(handler);
  }

  @Override
  public void completed(SerialPacket result, A attachment) {
    ByteBuffer data = result.getData();
    if (requestFailed(data, attachment)) {
      return;
    }
    // A fresh decoder per reply, because CharsetDecoder is stateful; its default REPORT action
    // makes malformed bytes throw.
    CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
    try {
      String name = decoder.decode(data).toString();
      handler.completed(name, attachment);
    } catch (IllegalArgumentException | CharacterCodingException e) {
      failed(new ParsingException(null, e), attachment);
    }
  }

  @Override
  public String toString() {
    return
        super.toString(
            new ToJsonString(getClass().getName()))
        .putAllFields(PortNameParser.class, this)
        .toString();
  }
}
