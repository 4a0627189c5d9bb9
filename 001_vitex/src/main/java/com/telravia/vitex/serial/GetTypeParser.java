/*
 * Parses a get-type reply into a GetTypeResult. After requestFailed, the payload must hold exactly
 * five bytes: device type, firmware major, minor and build, and output port count. An unknown
 * device type, an unsupported major version, extra bytes or too few bytes each fail through the
 * handler with a ParsingException, and only a complete, valid reply reaches completed.
 */
package com.telravia.vitex.serial;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.UnsignedBytes;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.Set;

final class GetTypeParser<A> extends GetPropertyParser<GetTypeResult, A> {
    /**
     * Only these major versions are accepted. Minor and build numbers are not checked.
     */
    private static final Set<Integer> supportedFirmwareVersions = new ImmutableSet.Builder<Integer>()
            .add(0)
            .add(1)
            .build();

    public GetTypeParser(CompletionHandler<? super GetTypeResult, A> handler) {
        super(handler);
    }

    @Override
    public void completed(SerialPacket packet, A attachment) {
        ByteBuffer data = packet.getData();
        if (requestFailed(data, attachment)) {
            return;
        }
        try {
            // The byte is kept signed here, so a raw 0x80 becomes -128 when used as an index.
            byte deviceTypeIndex = data.get();
            DeviceType type;
            try {
                // The index is the enum ordinal, so reordering DeviceType changes how replies are
                // read. A negative byte or an index past the last constant throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into a parsing
                // failure.
                type = DeviceType.values()[deviceTypeIndex];
            } catch (IndexOutOfBoundsException e) {
                failed(new ParsingException("Unexpected device type: " + deviceTypeIndex, e),
                        attachment);
                return;
            }
            byte firmwareMajorVersion = data.get();
            // Compared unsigned: a major byte of 0x01 passes, while 0x02 or 0xff fails before the
            // remaining fields are read.
            if (!supportedFirmwareVersions.contains(UnsignedBytes.toInt(firmwareMajorVersion))) {
                failed(new ParsingException("Unsupported firmware version: "
                        + UnsignedBytes.toInt(firmwareMajorVersion)), attachment);
                return;
            }
            byte firmwareMinorVersion = data.get();
            byte firmwareBuildNumber = data.get();
            byte outputPorts = data.get();
            // A six-byte payload is rejected here even when the first five are valid.
            if (data.hasRemaining()) {
                failed(new ParsingException("Data contains " + data.remaining()
                        + " unexpected bytes", null), attachment);
                return;
            }
            // The byte fields are read unsigned, so 0xff becomes 255 in the result.
            GetTypeResult result = new GetTypeResult(type, UnsignedBytes.toInt(firmwareMajorVersion),
                    UnsignedBytes.toInt(firmwareMinorVersion), UnsignedBytes.toInt(firmwareBuildNumber),
                    UnsignedBytes.toInt(outputPorts));
            handler.completed(result, attachment);
        } catch (BufferUnderflowException e) {
            // Any of the five reads can underflow, so a four-byte payload ends here rather than in
            // completed.
            failed(new ParsingException("Data is missing bytes", e), attachment);
        }
    }

    @Override
    public String toString() {
        return new ToJsonString(getClass().getName())
                .putAllFields(GetTypeParser.class, this)
                .toString();
    }
}
