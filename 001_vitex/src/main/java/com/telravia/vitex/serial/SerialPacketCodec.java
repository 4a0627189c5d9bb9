/*
 * Converts SerialPacket objects to and from byte frames and finds frames in a stream of received
 * bytes. encode lays the fields out between a 0xff start marker and an identical stop marker, then
 * encodeBytes puts a 0xfe prefix before every interior 0xff or 0xfe so unescaped markers only
 * occur at frame ends. On receive, getFrame uses skipToStartMarker and skipToStopMarker to cut one
 * escaped frame from the input buffer, and decode strips the prefixes with decodeBytes, parses
 * each field with length checks and verifies both checksums before building the packet. Beyond the
 * logger the codec keeps no instance state.
 */
package com.telravia.vitex.serial;

import com.google.common.primitives.UnsignedBytes;
import com.telravia.vitex.Strings;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPacketCodec {
    /**
     * START_MARKER and STOP_MARKER share the value 0xff, so which one a byte is depends only on
     * its place in the frame and on not being preceded by ESCAPE_PREFIX.
     */
    private static final byte START_MARKER = UnsignedBytes.checkedCast(0xff);
    private static final byte ESCAPE_PREFIX = UnsignedBytes.checkedCast(0xfe);
    private static final int HEADER_CHECKSUM_SIZE = 2;
    private static final int HEADER_VERSION_SIZE = 1;
    private static final int MAC_ADDRESS_SIZE = 6;
    private static final int LENGTH_DESTINATION_PATH_SIZE = 1;
    private static final int REQUEST_ID_SIZE = 1;
    private static final int DATA_CHECKSUM_SIZE = 2;
    private static final int DATA_VERSION_SIZE = 1;
    private static final int LENGTH_DATA_SIZE = 2;
    private static final byte STOP_MARKER = START_MARKER;
    private static final int MAXIMUM_DESTINATION_PATH_SIZE = 256;
    private static final int MAXIMUM_DATA_SIZE = 256;
    /**
     * encode writes into a buffer of this size; with two-byte checksums and both lengths capped at
     * 255 by checkedCast, the largest unescaped frame is 1+2+1+6+1+255+1+2+1+1+255+1 = 527 bytes.
     */
    final static int MAXIMUM_PACKET_SIZE = 528;
    /**
     * Parsed from hex, so the value is 0xB55D; SerialPacket.Builder reads this same constant,
     * keeping both sides on one polynomial.
     */
    final static int checksumPolynomial = Integer.parseInt("B55D", 16);

    /**
     * Six zero bytes, since ByteBuffer.allocate zero-fills; decode rejects any packet whose MAC
     * field equals it.
     */
    private static final ByteBuffer macAddressWildcard = ByteBuffer.allocate(MAC_ADDRESS_SIZE).asReadOnlyBuffer();
    /**
     * Returned by getFrame whenever no complete frame is available; its zero capacity means
     * callers see remaining() == 0.
     */
    private static final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

    private final Logger log = LoggerFactory.getLogger(SerialPacketCodec.class);

    public SerialPacketCodec() {
    }

    /**
     * Consumes every remaining byte of input and renders each as the char whose code is the byte's
     * unsigned value, in Arrays.toString form.
     */
    private String toChar(ByteBuffer input) {
        char[] result = new char[input.remaining()];
        int i = 0;
        while (input.hasRemaining()) {
            result[i] = (char) UnsignedBytes.toInt(input.get());
            i++;
        }
        return Arrays.toString(result);
    }

    /**
     * Getters return duplicates, so writing them here leaves the packet's buffers untouched. A
     * destination path over 255 bytes fails at checkedCast with IllegalArgumentException; data
     * cannot exceed 255 because the SerialPacket constructor already rejects that.
     */
    public ByteBuffer encode(SerialPacket packet) {
        final ByteBuffer decodedBytes = ByteBuffer.allocate(MAXIMUM_PACKET_SIZE);

        decodedBytes.put(START_MARKER);
        decodedBytes.put(packet.getHeaderChecksum());
        decodedBytes.put(packet.getHeaderVersion());
        decodedBytes.put(packet.getMacAddress());
        ByteBuffer destinationPath = packet.getDestinationPath();
        byte lengthDestinationPath = UnsignedBytes.checkedCast(destinationPath.remaining());
        decodedBytes.put(lengthDestinationPath);
        decodedBytes.put(destinationPath.duplicate());
        decodedBytes.put(packet.getRequestId());
        decodedBytes.put(packet.getDataChecksum());
        decodedBytes.put(packet.getDataVersion());
        ByteBuffer data = packet.getData();
        byte dataLength = UnsignedBytes.checkedCast(data.remaining());
        decodedBytes.put(dataLength);
        decodedBytes.put(data);
        decodedBytes.put(STOP_MARKER);

        // flip sets the limit to the bytes written and the position to 0, which encodeBytes needs
        // to find the start marker at the position and the stop marker as the last byte.
        decodedBytes.flip();

        return encodeBytes(decodedBytes);
    }

    /**
     * Expects the position on a START_MARKER and the last remaining byte to be STOP_MARKER,
     * asserted only with assertions on. A first pass counts interior bytes that need a prefix so
     * the result is sized exactly: ff 01 fe 02 ff has one and becomes ff 01 fe fe 02 ff, six
     * bytes.
     */
    static ByteBuffer encodeBytes(ByteBuffer decodedPacket) {
        decodedPacket.mark();
        byte b = decodedPacket.get();
        assert b == START_MARKER;
        int escapeBytes = 0;
        // Leaves out the stop marker, so only interior bytes are examined.
        int count = decodedPacket.remaining() - 1;
        for (int i = 0; i < count; i++) {
            b = decodedPacket.get();
            if (b == START_MARKER || b == ESCAPE_PREFIX) {
                escapeBytes++;
            }
        }
        b = decodedPacket.get();
        assert b == STOP_MARKER;
        decodedPacket.reset();

        if (escapeBytes == 0) {
            // With nothing to escape, the input buffer itself is returned, reset to its start
            // marker, not a new buffer.
            return decodedPacket;
        }

        final ByteBuffer result = ByteBuffer.allocate(decodedPacket.remaining() + escapeBytes);
        // First and last bytes are copied without a prefix so the markers stay recognisable.
        result.put(decodedPacket.get());
        count = decodedPacket.remaining() - 1;
        for (int i = 0; i < count; i++) {
            b = decodedPacket.get();
            if (b == START_MARKER || b == ESCAPE_PREFIX) {
                result.put(ESCAPE_PREFIX);
            }
            result.put(b);
        }
        result.put(decodedPacket.get());

        result.flip();
        return result;
    }

    /**
     * Reverses encodeBytes over all remaining bytes, markers included: each ESCAPE_PREFIX is
     * dropped and the following byte kept as data. The counting pass reads past the byte after
     * each prefix, so fe fe counts once; ff 01 fe fe 02 ff yields ff 01 fe 02 ff. Without escapes
     * the input itself is returned at its entry position.
     */
    static ByteBuffer decodeBytes(ByteBuffer encodedPacket) {
        encodedPacket.mark();
        int escapeBytes = 0;
        while (encodedPacket.hasRemaining()) {
            if (encodedPacket.get() == ESCAPE_PREFIX) {
                escapeBytes++;
                encodedPacket.get();
            }
        }

        encodedPacket.reset();
        if (escapeBytes == 0) {
            return encodedPacket;
        }

        final ByteBuffer result = ByteBuffer.allocate(encodedPacket.remaining() - escapeBytes);
        byte b;
        while (encodedPacket.hasRemaining()) {
            b = encodedPacket.get();
            if (b == ESCAPE_PREFIX) {
                b = encodedPacket.get();
            }
            result.put(b);
        }

        // Puts the input back at its entry position, as the no-escape path does.
        encodedPacket.reset();
        result.flip();
        return result;
    }

    /**
     * Parses one frame, start marker through stop marker with nothing after, throwing
     * ParsingException for a missing field, a short length, a wildcard MAC, a checksum mismatch or
     * a wrong marker. Each field is a view of the decoded bytes rather than a copy.
     */
    public SerialPacket decode(ByteBuffer encodedBytes) throws ParsingException {
        // The read-only view gives decodeBytes its own position, so the caller's buffer is not
        // moved and cannot be written through.
        final ByteBuffer decodedBytes = decodeBytes(encodedBytes.asReadOnlyBuffer());
        // buffer is the parsing cursor; decodedBytes stays untouched so every error message can
        // print the whole frame.
        final ByteBuffer buffer = decodedBytes.duplicate();

        if (log.isDebugEnabled()) {
            log.debug("Received: " + Strings.toHex(decodedBytes.duplicate()));
        }

        try {
            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing START_MARKER: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            byte b = buffer.get();
            if (b != START_MARKER) throw new ParsingException("Expecting START_MARKER, got: " + UnsignedBytes.toInt(b) +
                    "packet: " + Strings.toHex(decodedBytes.duplicate()));

            if (buffer.remaining() < HEADER_CHECKSUM_SIZE) {
                throw new ParsingException("length(headerChecksum) is " + HEADER_CHECKSUM_SIZE + " but there are only " +
                        buffer.remaining() + " bytes left, packet: " + Strings.toHex(decodedBytes.duplicate()));
            }
            // The view starts at the cursor; once the cursor has moved past the field, setting the
            // view's limit to the cursor trims it to exactly the field's bytes. Every multi-byte
            // field uses this pattern.
            final ByteBuffer headerChecksum = buffer.duplicate();
            buffer.position(buffer.position() + HEADER_CHECKSUM_SIZE);
            headerChecksum.limit(buffer.position());

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing headerVersion: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            final byte headerVersion = buffer.get();

            if (buffer.remaining() < MAC_ADDRESS_SIZE) {
                throw new ParsingException("length(macAddress) is " + MAC_ADDRESS_SIZE + " but there are only " +
                        buffer.remaining() + " bytes left, packet: " + Strings.toHex(decodedBytes.duplicate()));
            }
            final ByteBuffer macAddress = buffer.duplicate();
            buffer.position(buffer.position() + MAC_ADDRESS_SIZE);
            macAddress.limit(buffer.position());

            if (macAddress.equals(macAddressWildcard)) throw new ParsingException("Packet contained a wildcard " +
                    "mac address: " + Strings.toHex(decodedBytes.duplicate()));

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing length(destinationPath): "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            byte lengthDestinationPath = buffer.get();
            // The length is read unsigned, so a byte 0xc8 means 200 bytes, not a negative count.
            if (buffer.remaining() < UnsignedBytes.toInt(lengthDestinationPath)) {
                throw new ParsingException("length(destinationPath) is " + lengthDestinationPath + " but "
                        + "there are only " + buffer.remaining() + " bytes left, packet: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            final ByteBuffer destinationPath = buffer.duplicate();
            buffer.position(buffer.position() + UnsignedBytes.toInt(lengthDestinationPath));
            destinationPath.limit(buffer.position());

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing requestId: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            final byte requestId = buffer.get();

            if (buffer.remaining() < DATA_CHECKSUM_SIZE) {
                throw new ParsingException("length(dataChecksum) is " + DATA_CHECKSUM_SIZE + " but there are only " +
                        buffer.remaining() + " bytes left, packet: " + Strings.toHex(decodedBytes.duplicate()));
            }
            final ByteBuffer dataChecksum = buffer.duplicate();
            buffer.position(buffer.position() + DATA_CHECKSUM_SIZE);
            dataChecksum.limit(buffer.position());

            // The checksum inputs cover the same fields as SerialPacket.Builder.computeChecksums,
            // with the received length bytes in place of remaining().
            final Crc16 checksumCalculator = new Crc16(checksumPolynomial);

            // Check the header checksum
            checksumCalculator.update(headerVersion);
            checksumCalculator.update(macAddress.duplicate());
            checksumCalculator.update(lengthDestinationPath);
            checksumCalculator.update(destinationPath.duplicate());
            checksumCalculator.update(requestId);
            checksumCalculator.update(dataChecksum.duplicate());
            byte[] packetHeaderChecksum = toBytes(headerChecksum.duplicate());
            byte[] calculatedHeaderChecksum = checksumCalculator.digest();
            // The header is checked before any data field is read, and its input includes the
            // received data checksum bytes, so those bytes are vouched for before being compared
            // against the data.
            if (!Arrays.equals(calculatedHeaderChecksum, packetHeaderChecksum)) {
                throw new ParsingException("Packet header checksum: " + Strings.toHex(ByteBuffer.wrap(packetHeaderChecksum)) +
                        ", calculated: " + Strings.toHex(ByteBuffer.wrap(calculatedHeaderChecksum)) +
                        ", packet: " + Strings.toHex(decodedBytes.duplicate()));
            }

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing dataVersion: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            final byte dataVersion = buffer.get();

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing length(data): "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            byte dataLength = buffer.get();
            if (buffer.remaining() < UnsignedBytes.toInt(dataLength)) {
                throw new ParsingException("length(data) is " + dataLength + " but there are only " +
                        buffer.remaining() + " bytes left, packet: " + Strings.toHex(decodedBytes.duplicate()));
            }
            final ByteBuffer data = buffer.duplicate();
            buffer.position(buffer.position() + UnsignedBytes.toInt(dataLength));
            data.limit(buffer.position());

            if (!buffer.hasRemaining()) {
                throw new ParsingException("decodedBytes is missing STOP_MARKER: "
                        + Strings.toHex(decodedBytes.duplicate()));
            }
            byte stopMarker = buffer.get();
            if (stopMarker != STOP_MARKER) throw new ParsingException("Expecting STOP_MARKER, got: "
                    + UnsignedBytes.toInt(stopMarker) + ", packet: " + Strings.toHex(decodedBytes.duplicate()));

            // Bytes after the stop marker make the frame invalid; getFrame returns frames ending
            // exactly at the stop marker.
            if (buffer.hasRemaining()) {
                throw new ParsingException("Expecting end of packet, found " + buffer.remaining() +
                        " more bytes, packet: " + Strings.toHex(decodedBytes.duplicate()));
            }

            // The data checksum is verified only after the end of the frame has been confirmed.
            checksumCalculator.update(dataVersion);
            checksumCalculator.update(dataLength);
            checksumCalculator.update(data.duplicate());
            byte[] packetDataChecksum = toBytes(dataChecksum.duplicate());
            byte[] calculatedDataChecksum = checksumCalculator.digest();
            if (!Arrays.equals(calculatedDataChecksum, packetDataChecksum)) {
                throw new ParsingException("Packet data checksum: " + Strings.toHex(ByteBuffer.wrap(packetDataChecksum)) +
                        ", calculated: " + Strings.toHex(ByteBuffer.wrap(calculatedDataChecksum)) +
                        ", packet: " + Strings.toHex(decodedBytes.duplicate()));
            }
            // The received checksums are set as they are rather than recomputed, so the packet
            // keeps exactly the bytes that arrived.
            return new SerialPacket.Builder()
                    .setHeaderChecksum(headerChecksum)
                    .setHeaderVersion(headerVersion)
                    .setMacAddress(macAddress)
                    .setDestinationPath(destinationPath)
                    .setRequestId(requestId)
                    .setDataChecksum(dataChecksum)
                    .setDataVersion(dataVersion)
                    .setData(data)
                    .build();
        } catch (BufferUnderflowException e) {
            // Any read past the end still surfaces as ParsingException, so callers handle a single
            // exception type.
            throw new ParsingException("Unexpected end of packet, packet: " + Strings.toHex(decodedBytes.duplicate()), e);
        }
    }

    /**
     * Cuts the next complete escaped frame out of a receive buffer and advances its position past
     * it, returning a slice that shares the buffer's content, so it must be used before those
     * bytes are overwritten. Bytes before the start marker are consumed. Without a stop marker the
     * empty buffer is returned and the position stays on the start marker so later bytes can
     * complete the frame, unless the buffer is full. Example: 00 ff 01 02 ff 05 returns ff 01 02
     * ff and leaves the position on 05.
     */
    public ByteBuffer getFrame(ByteBuffer encodedBytes) {
        // If no start marker present, skip all
        if (!skipToStartMarker(encodedBytes)) return emptyBuffer;

        ByteBuffer result = encodedBytes.slice();
        while (true) {
            // Skip start marker
            result.position(result.position() + 1);
            // result is positioned one past the start marker, so the first unescaped 0xff after it
            // ends the frame.
            if (!skipToStopMarker(result)) {
                // No stop marker yet; only a full buffer has its scanned bytes discarded
                if (encodedBytes.limit() == encodedBytes.capacity()) {
                    // result.limit() counts the bytes from the start marker to the limit, so this
                    // drops the whole partial frame when no more bytes can be appended to the
                    // buffer.
                    encodedBytes.position(encodedBytes.position() + result.limit());
                }
                return emptyBuffer;
            }
            // Position 1 means a second 0xff right after the start marker; because both markers
            // are 0xff an empty frame cannot exist, so the first byte is dropped and the second
            // taken as the start.
            if (result.position() == 1) {
                // The marker directly follows the start marker: treat it as a new start and look again
                encodedBytes.position(encodedBytes.position() + 1);
                result = encodedBytes.slice();
            } else {
                // We've skipped to a stop marker, prepare and return the buffer
                result.position(result.position() + 1);
                result.flip();
                encodedBytes.position(encodedBytes.position() + result.remaining());
                return result;
            }

        }
    }

    /**
     * Consumes the buffer, which is why callers pass duplicates.
     */
    private byte[] toBytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);
        return result;
    }

    /**
     * Advances in to the next unescaped START_MARKER and returns true with the position on it; a
     * byte after ESCAPE_PREFIX is never taken as a marker. Returns false with the position at the
     * limit, or on a trailing prefix so it is read again together with its next byte, since escape
     * state starts fresh on each call.
     */
    public boolean skipToStartMarker(ByteBuffer in) {
        boolean escaped = false;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            while (in.hasRemaining()) {
                final byte b = in.get();
                if (escaped) {
                    if (log.isDebugEnabled()) buffer.write(b);
                    escaped = false;
                } else if (b == ESCAPE_PREFIX) {
                    if (!in.hasRemaining()) {
                        // Leave a trailing escape prefix to be read again with the next bytes
                        in.position(in.position() - 1);
                        return false;
                    }
                    escaped = true;
                    if (log.isDebugEnabled()) buffer.write(b);
                } else if (b == START_MARKER) {
                    // Leave the position on the start marker
                    in.position(in.position() - 1);
                    return true;
                } else {
                    if (log.isDebugEnabled()) buffer.write(b);
                }
            }
        } finally {
            // Running in finally logs the skipped bytes on every return path, but only when debug
            // logging is on.
            if (log.isDebugEnabled()) {
                final byte[] skipped = buffer.toByteArray();
                if (skipped.length > 0) {
                    log.debug("Skipped: " + Strings.toHex(ByteBuffer.wrap(skipped,
                            0, skipped.length)));
                }
            }
        }
        return false;
    }

    /**
     * Same escape handling as skipToStartMarker, without logging; getFrame calls it on a slice
     * positioned just after a start marker, and true leaves the position on the stop marker.
     */
    public boolean skipToStopMarker(ByteBuffer in) {
        boolean escaped = false;
        while (in.hasRemaining()) {
            final byte b = in.get();
            if (escaped) {
                escaped = false;
            } else if (b == ESCAPE_PREFIX) {
                if (!in.hasRemaining()) {
                    // Leave a trailing escape prefix to be read again with the next bytes
                    in.position(in.position() - 1);
                    return false;
                }
                escaped = true;
            } else if (b == STOP_MARKER) {
                // Leave the position on the stop marker
                in.position(in.position() - 1);
                return true;
            }
        }
        return false;
    }

}
