/*
 * Decodes the reply to a single video-property read, tagging the value with the key this parser
 * was created for.
 */
package com.telravia.vitex.serial;

import com.google.common.primitives.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

final class VideoPropertyParser<A> extends GetPropertyParser<VideoPropertyResult, A> {

    private final VideoPropertyType key;

    public VideoPropertyParser(VideoPropertyType key,
                               CompletionHandler<? super VideoPropertyResult, A> handler) {
        super(handler);
        this.key = key;
    }

    @Override
    public void completed(SerialPacket result, A attachment) {
        ByteBuffer data = result.getData();
        if (requestFailed(data, attachment)) {
            return;
        }
        // Read as an unsigned byte, so 0xC8 becomes 200 rather than -56; no range check happens
        // until a VideoPropertiesResult is built.
        byte value = data.get();
        // Exactly one value byte is allowed, and any trailing byte fails the read.
        if (data.hasRemaining()) {
            failed(new ParsingException("Data contains " + data.remaining() + " unexpected bytes", null), attachment);
            return;
        }
        handler.completed(new VideoPropertyResult(key, UnsignedBytes.toInt(value)), attachment);
    }

}
