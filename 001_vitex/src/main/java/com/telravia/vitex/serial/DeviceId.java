/*
 * Identifies a device by the serial port it is reached through plus a byte path. Equality and
 * hashing use both parts, which lets instances serve as map keys. The path is held as a read-only
 * buffer and handed out only as duplicates, so callers can't move the stored position.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.Buffers;
import com.telravia.vitex.Strings;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.jperipheral.SerialPort;

/**
 * A device serial number that's unique when combined with the port number.
 *
 */
public final class DeviceId {
    private final SerialPort serverPort;
    private final ByteBuffer path;

    public DeviceId(SerialPort serverPort, ByteBuffer path) {
        Preconditions.checkNotNull(serverPort, "serverPort may not be null");
        Preconditions.checkNotNull(path, "path may not be null");
        this.serverPort = serverPort;
        // Read-only, so neither this class nor holders of its duplicates can write through it.
        this.path = Buffers.clone(path).asReadOnlyBuffer();
    }

    public SerialPort getServerPort() {
        return serverPort;
    }

    public ByteBuffer getPath() {
        // A duplicate shares the content but has its own position and limit, so a caller reading
        // it leaves the stored buffer untouched.
        return path.duplicate();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceId)) {
            return false;
        }
        DeviceId other = (DeviceId) o;
        // ByteBuffer.equals compares only the remaining bytes, so two paths with the same bytes
        // are equal however they were allocated.
        return serverPort.equals(other.getServerPort())
                && path.equals(other.getPath());
    }

    @Override
    public int hashCode() {
        // Standard 7/97 combining. It stays consistent with equals because ByteBuffer.hashCode
        // also depends only on the remaining content.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(serverPort);
        hash = 97 * hash + Objects.hashCode(path);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[port: " + serverPort + ", path: " + Strings.toHex(getPath())
                + "]";
    }
}
