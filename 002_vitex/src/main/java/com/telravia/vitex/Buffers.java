package com.telravia.vitex;

import java.nio.ByteBuffer;

/**
 * A class for ByteBuffer manipulation methods.
 */
public class Buffers {

    /**
     * Copies the remaining bytes of a buffer into a new buffer, without moving the source's
     * position.
     *
     * @param in  a buffer.
     * @return a new buffer holding the bytes from position to limit of {@code in}.
     */
    public static ByteBuffer clone(ByteBuffer in) {
        ByteBuffer out = ByteBuffer.allocate(in.remaining());
        out.put(in.duplicate());
        out.flip();
        return out;
    }

    /**
     * @param in  a buffer.
     * @return the remaining bytes of the buffer, without moving its position.
     */
    public static byte[] toArray(ByteBuffer in) {
        byte[] out = new byte[in.remaining()];
        in.duplicate().get(out);
        return out;
    }
}
