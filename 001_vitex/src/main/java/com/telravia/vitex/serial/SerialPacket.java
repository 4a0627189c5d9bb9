/*
 * Holds one serial packet as an immutable value whose buffer fields reach callers only as
 * duplicates, so callers can move positions freely without disturbing the packet. Packets come
 * from the nested Builder, which collects fields, can derive both checksums with computeChecksums,
 * and passes everything to the private constructor for validation. SerialPacketCodec reads the
 * getters to lay out a frame and uses the Builder, with the checksums it parsed, when reading one.
 * Equality and hashing go by the remaining bytes of each buffer plus the three single-byte fields.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;
import java.util.Objects;

public final class SerialPacket {

    // Buffers are kept as read-only copies; getters hand out duplicates
    private final ByteBuffer headerChecksum;
    /**
     * headerVersion, requestId and dataVersion are raw bytes that are read as unsigned 0 to 255
     * wherever they are printed or checked.
     */
    private final byte headerVersion;
    private final ByteBuffer macAddress;
    private final ByteBuffer destinationPath;
    private final byte requestId;
    private final ByteBuffer dataChecksum;
    private final byte dataVersion;
    private final ByteBuffer data;

    private SerialPacket(ByteBuffer headerChecksum, byte headerVersion, ByteBuffer macAddress, ByteBuffer destinationPath,
                         byte requestId, ByteBuffer dataChecksum, byte dataVersion, ByteBuffer data) {
        Preconditions.checkArgument(UnsignedBytes.toInt(headerVersion) >= 0 && UnsignedBytes.toInt(headerVersion) <= 0xff,
                "headerVersion must be in range [0, 255]: " + UnsignedBytes.toInt(headerVersion));
        Preconditions.checkNotNull(macAddress, "macAddress may not be null");
        Preconditions.checkNotNull(destinationPath, "destinationPath may not be null");
        Preconditions.checkArgument(UnsignedBytes.toInt(requestId) >= 0 && UnsignedBytes.toInt(requestId) <= 0xff,
                "requestId must be in range [0, 255]: " + UnsignedBytes.toInt(requestId));
        Preconditions.checkArgument(UnsignedBytes.toInt(dataVersion) >= 0 && UnsignedBytes.toInt(dataVersion) <= 0xff,
                "dataVersion must be in range [0, 255]: " + UnsignedBytes.toInt(dataVersion));
        Preconditions.checkNotNull(data, "data may not be null");
        // Capped at 255 because encode and computeChecksums write the data length as one unsigned
        // byte via UnsignedBytes.checkedCast; 256 bytes fails here with IllegalArgumentException
        // rather than later during encoding.
        Preconditions.checkArgument(data.remaining() <= 0xff,
                "data.remaining() must be in range [0, 255]: " + data.remaining());
        this.headerVersion = headerVersion;
        // asReadOnlyBuffer stops the packet from being written through its fields, and the
        // getters' duplicates inherit that read-only flag.
        this.macAddress = Buffers.clone(macAddress).asReadOnlyBuffer();
        this.destinationPath = Buffers.clone(destinationPath).asReadOnlyBuffer();
        this.requestId = requestId;
        this.dataVersion = dataVersion;
        this.data = Buffers.clone(data).asReadOnlyBuffer();
        this.dataChecksum = Buffers.clone(dataChecksum).asReadOnlyBuffer();
        this.headerChecksum = Buffers.clone(headerChecksum).asReadOnlyBuffer();
    }

    public ByteBuffer getHeaderChecksum() {
        // duplicate shares content but has its own position, so a caller reading the returned
        // buffer leaves this packet's positions, and with them equals and hashCode, unchanged.
        return headerChecksum.duplicate();
    }

    public byte getHeaderVersion() {
        return headerVersion;
    }

    public ByteBuffer getMacAddress() {
        return macAddress.duplicate();
    }

    public ByteBuffer getDestinationPath() {
        return destinationPath.duplicate();
    }

    public byte getRequestId() {
        return requestId;
    }

    public ByteBuffer getDataChecksum() {
        return dataChecksum.duplicate();
    }

    public byte getDataVersion() {
        return dataVersion;
    }

    public ByteBuffer getData() {
        return data.duplicate();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument also returns false here, since instanceof is false for null.
        if (!(o instanceof SerialPacket)) return false;
        SerialPacket other = (SerialPacket) o;
        // ByteBuffer.equals compares only remaining bytes, so packets holding the same bytes are
        // equal however they were built; reading the other side through its getters keeps its
        // positions still.
        return headerChecksum.equals(other.getHeaderChecksum())
                && headerVersion == other.getHeaderVersion()
                && macAddress.equals(other.getMacAddress())
                && destinationPath.equals(other.getDestinationPath())
                && requestId == other.getRequestId()
                && dataChecksum.equals(other.getDataChecksum())
                && dataVersion == other.getDataVersion()
                && data.equals(other.getData());
    }

    @Override
    public int hashCode() {
        // ByteBuffer.hashCode also depends on remaining content, matching equals; the getters hand
        // out duplicates rather than the stored buffers, so callers cannot shift what is hashed.
        return Objects.hash(headerChecksum, headerVersion, macAddress, destinationPath, requestId, dataChecksum, dataVersion, data);
    }

    @Override
    public String toString() {
        // Buffers and requestId print as hex and the two versions as unsigned decimals, e.g. a
        // headerVersion of (byte) 0xff shows as 255.
        return new ToJsonString(getClass().getName())
                .put("headerChecksum", Strings.toHex(headerChecksum))
                .put("headerVersion", UnsignedBytes.toInt(getHeaderVersion()))
                .put("macAddress", Strings.toHex(getMacAddress()))
                .put("destinationPath", Strings.toHex(getDestinationPath()))
                .put("requestId", Strings.toHex(getRequestId()))
                .put("dataChecksum", Strings.toHex(dataChecksum))
                .put("dataVersion", UnsignedBytes.toInt(getDataVersion()))
                .put("data", Strings.toHex(getData()))
                .toString();
    }

    /**
     * Mutable and unchecked until build; setters keep the caller's buffer references, so changing
     * a buffer after setting it changes what computeChecksums and build see.
     */
    public static class Builder {
        private ByteBuffer headerChecksum;
        /**
         * Both version bytes, like requestId, default to 0xff when never set.
         */
        private byte headerVersion = (byte) 0xff;
        private ByteBuffer macAddress;
        private ByteBuffer destinationPath;
        private byte requestId = (byte) 0xff; // Defaults to maximum
        private ByteBuffer dataChecksum;
        private byte dataVersion = (byte) 0xff;
        private ByteBuffer data;

        public Builder() {
        }

        public Builder setHeaderChecksum(ByteBuffer headerChecksum) {
            this.headerChecksum = headerChecksum;
            return this;
        }

        public Builder setHeaderVersion(byte version) {
            headerVersion = version;
            return this;
        }

        public Builder setMacAddress(ByteBuffer address) {
            macAddress = address;
            return this;
        }

        public Builder setDestinationPath(ByteBuffer path) {
            destinationPath = path;
            return this;
        }

        public Builder setRequestId(byte id) {
            requestId = id;
            return this;
        }

        public Builder setDataChecksum(ByteBuffer dataChecksum) {
            this.dataChecksum = dataChecksum;
            return this;
        }

        public Builder setDataVersion(byte version) {
            dataVersion = version;
            return this;
        }

        public Builder setData(ByteBuffer data) {
            this.data = data;
            return this;
        }

        /**
         * Needs data, macAddress and destinationPath set, else NullPointerException; a
         * destinationPath or data longer than 255 bytes makes checkedCast throw
         * IllegalArgumentException. Buffers are fed through duplicates so the builder's own
         * positions stay put for build.
         */
        public Builder computeChecksums() {
            Preconditions.checkNotNull(data, "data may not be null");
            Preconditions.checkNotNull(macAddress, "macAddress may not be null");
            Preconditions.checkNotNull(destinationPath, "destinationPath may not be null");

            // The data checksum is computed first because its bytes are part of the header
            // checksum input, so any change to the data also changes the header checksum.
            final Crc16 checksumCalculator = new Crc16(SerialPacketCodec.checksumPolynomial);

            // Compute data checksum
            checksumCalculator.update(dataVersion);
            // The length byte is covered as well, matching the one-byte length that encode writes
            // before the data.
            checksumCalculator.update(UnsignedBytes.checkedCast(data.remaining()));
            checksumCalculator.update(data.duplicate());
            dataChecksum = ByteBuffer.wrap(checksumCalculator.digest()).asReadOnlyBuffer();
            // Checked only when the JVM runs with assertions enabled.
            assert dataChecksum.remaining() == 2 : dataChecksum.remaining();

            // Compute header checksum
            checksumCalculator.update(headerVersion);
            checksumCalculator.update(macAddress.duplicate());
            checksumCalculator.update(UnsignedBytes.checkedCast(destinationPath.remaining()));
            checksumCalculator.update(destinationPath.duplicate());
            checksumCalculator.update(requestId);
            // Fields go in the same order decode uses when checking the header: version, MAC, path
            // length, path, requestId, data checksum.
            checksumCalculator.update(dataChecksum.duplicate());
            headerChecksum = ByteBuffer.wrap(checksumCalculator.digest()).asReadOnlyBuffer();
            assert headerChecksum.remaining() == 2 : headerChecksum.remaining();

            return this;
        }

        /**
         * Uses whatever checksums are currently set without recomputing them, so after changing a
         * field computeChecksums must be called again for the checksums to cover it.
         */
        public SerialPacket build() {
            return new SerialPacket(headerChecksum, headerVersion, macAddress, destinationPath, requestId, dataChecksum, dataVersion, data);
        }
    }
}
