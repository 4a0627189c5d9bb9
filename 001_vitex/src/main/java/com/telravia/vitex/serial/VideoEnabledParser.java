/*
 * Decodes the reply to a video-enabled query into a Boolean. After the requestFailed check
 * inherited from GetPropertyParser, exactly one byte must remain, and it must be 0 or 1.
 */
package com.telravia.vitex.serial;

import com.google.common.primitives.UnsignedBytes;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

final class VideoEnabledParser<A> extends GetPropertyParser<Boolean, A> {

    public VideoEnabledParser(CompletionHandler<? super Boolean, A> handler) {
        super(handler);
    }

    @Override
    public void completed(SerialPacket result, A attachment) {
        ByteBuffer data = result.getData();
        if (requestFailed(data, attachment)) {
            return;
        }
        try {
            boolean videoEnabled;
            int videoEnabledIndex = UnsignedBytes.toInt(data.get());
            // The unsigned byte is mapped strictly: 0 is false, 1 is true, and anything else, such
            // as 2, fails with "Unexpected response: 2".
            switch (videoEnabledIndex) {
                case 0: videoEnabled = false; break;
                case 1: videoEnabled = true; break;
                default: failed(new ParsingException("Unexpected response: " + videoEnabledIndex), attachment); return;
            }
            if (data.hasRemaining()) {
                failed(new ParsingException("Data contains " + data.remaining() + " unexpected bytes", null), attachment);
                return;
            }
            handler.completed(videoEnabled, attachment);
        } catch (BufferUnderflowException e) {
            failed(new ParsingException("Data is missing bytes", e), attachment);
        }
    }

    @Override
    public String toString() {
        return new ToJsonString(getClass().getName())
                    .putAllFields(VideoEnabledParser.class, this)
                    .toString();
    }

}
