/*
 * Decodes the payload of a device-name reply as UTF-8 text. The response type is checked first
 * through requestFailed. Every byte after it becomes the name, and bytes that are not valid UTF-8
 * reach the handler as a ParsingException.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Charsets;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;

final class DeviceNameParser<A> extends GetPropertyParser<String, A> {
    public DeviceNameParser(CompletionHandler<? super String, A> handler) {
        super(handler);
    }

    @Override
    public void completed(SerialPacket result, A attachment) {
        ByteBuffer data = result.getData();
        if (requestFailed(data, attachment)) {
            return;
        }
        // A new decoder is made for each reply because a CharsetDecoder keeps state and can't be
        // shared between threads. Its default REPORT action makes malformed input throw rather
        // than be replaced.
        CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
        try {
            // An empty payload decodes to the empty string and still counts as success.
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
                        .putAllFields(DeviceNameParser.class, this)
                        .toString();
    }
}
