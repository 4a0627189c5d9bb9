/*
 * Parses an EDID reply and returns the raw payload buffer. Unlike the other parsers, it reads the
 * response type itself so that it can treat a bare TIMEOUT as success. Payload content is not
 * checked.
 */
package com.telravia.vitex.serial;

import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

final class EdidParser<A> extends GetPropertyParser<ByteBuffer, A> {
    public EdidParser(CompletionHandler<? super ByteBuffer, A> handler) {
        super(handler);
    }

    @Override
    public void completed(SerialPacket result, A attachment) {
        ByteBuffer data = result.getData();
        try {
            ResponseType response = WorkerThread.readResponseType(data);
            switch (response) {
                case SUCCESS:
                    break;
                // A TIMEOUT with no following bytes falls through to completed, where it yields an
                // empty buffer. A TIMEOUT carrying bytes is rejected.
                case TIMEOUT:
                    if (data.remaining() > 0) {
                        handler.failed(new ParsingException("Data contains " + data.remaining()
                                + " unexpected bytes", null), attachment);
                        return;
                    }
                    break;
                default:
                    // Every remaining type throws its ParsingException, and the catch below
                    // forwards it. SUCCESS never reaches this branch.
                    response.throwException();
                    break;
            }
        } catch (ParsingException t) {
            handler.failed(t, attachment);
            return;
        }
        // The buffer arrives positioned just past the response type, so the handler sees only the
        // EDID bytes.
        handler.completed(data, attachment);
    }

    @Override
    public String toString() {
        return super.toString(new ToJsonString(getClass().getName()))
                .putAllFields(EdidParser.class, this)
                .toString();
    }
}
