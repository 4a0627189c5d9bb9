/*
 * Decodes the reply to a write request. The packet must hold a response type and nothing more, and
 * the handler then gets a ResponsePacket carrying the packet's request id and that type.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;

class SetPropertyParser<A> implements CompletionHandler<SerialPacket, A> {

    private final CompletionHandler<? super ResponsePacket, A> handler;
    
    public SetPropertyParser(CompletionHandler<? super ResponsePacket, A> handler) {
        Preconditions.checkNotNull(handler, "handler may not be null");
        this.handler = handler;
    }

    @Override
    public void completed(SerialPacket packet, A attachment) {
        ByteBuffer data = packet.getData();
        ResponseType type;
        try {
            type = WorkerThread.readResponseType(data);
            // A ParsingException from reading the type, or from throwException on it, goes to
            // handler.failed.
            type.throwException();
        } catch (ParsingException t) {
            handler.failed(t, attachment);
            return;
        }
        // Any byte after the type fails the write; for example, two extra bytes give "Data
        // contains 2 unexpected bytes".
        if (data.hasRemaining()) {
            handler.failed(new ParsingException("Data contains " + data.remaining() + " unexpected bytes", null),
                           attachment);
            return;
        }
        handler.completed(new ResponsePacket(packet.getRequestId(), type), attachment);
    }

    @Override
    public void failed(Throwable t, A attachment) {
        handler.failed(t, attachment);
    }

}
