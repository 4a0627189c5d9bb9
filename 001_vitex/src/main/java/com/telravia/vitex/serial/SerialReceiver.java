/*
 * Holds a receiver's settings: its name, five video levels, and audio and video flags. These sit
 * on top of the port, path, firmware and output-port data passed to SerialDevice. The constructor
 * rejects bad values before storing anything, so every instance has a non-blank name of at most 20
 * characters and every video level within 0 to 100. It answers VideoProperties queries both by
 * named getter and by VideoPropertyType key.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.jperipheral.SerialPort;

public final class SerialReceiver extends SerialDevice
                                  implements VideoProperties {
    
    private final String deviceName;
    private final int redSkew;
    private final int greenSkew;
    private final int blueSkew;
    private final int brightness;
    private final int sharpness;
    private final boolean audioEnabled;
    private final boolean videoEnabled;
    
    public SerialReceiver(SerialPort serverPort,
                          ByteBuffer path,
                          String firmwareVersion,
                          int outputPorts,
                          String deviceName,
                          int redSkew,
                          int greenSkew,
                          int blueSkew,
                          int brightness,
                          int sharpness,
                          boolean audioEnabled,
                          boolean videoEnabled) {
        // The device type is fixed to RECEIVER here, so callers supply only the firmware version
        // and the output-port count.
        super(serverPort, path, DeviceType.RECEIVER, firmwareVersion, outputPorts);
        Preconditions.checkNotNull(deviceName, "deviceName may not be null");
        // Checked after trimming, so a name of only spaces such as "   " is rejected, while the
        // 20-character limit below counts the untrimmed length, spaces included.
        Preconditions.checkArgument(!deviceName.trim().isEmpty(), "deviceName may not be an empty String");
        Preconditions.checkArgument(deviceName.length() <= 20, "deviceName may not be longer than 20 characters: " + deviceName);
        // Each video level must lie in 0 to 100 inclusive; -1 or 101 throws
        // IllegalArgumentException naming the field before any field is assigned.
        Preconditions.checkArgument(redSkew >= 0 && redSkew <= 100, "redSkew is out of range: " + redSkew);
        Preconditions.checkArgument(greenSkew >= 0 && greenSkew <= 100, "greenSkew is out of range: " + greenSkew);
        Preconditions.checkArgument(blueSkew >= 0 && blueSkew <= 100, "blueSkew is out of range: " + blueSkew);
        Preconditions.checkArgument(brightness >= 0 && brightness <= 100, "brightness is out of range: " + brightness);
        Preconditions.checkArgument(sharpness >= 0 && sharpness <= 100, "sharpness is out of range: " + sharpness);
        this.deviceName = deviceName;
        this.redSkew = redSkew;
        this.greenSkew = greenSkew;
        this.blueSkew = blueSkew;
        this.brightness = brightness;
        this.sharpness = sharpness;
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int getRedSkew() {
        return redSkew;
    }

    @Override
    public int getGreenSkew() {
        return greenSkew;
    }

    @Override
    public int getBlueSkew() {
        return blueSkew;
    }

    @Override
    public int getBrightness() {
        return brightness;
    }

    @Override
    public int getSharpness() {
        return sharpness;
    }
    
    @Override
    public int get(VideoPropertyType property) {
        // A null property throws NullPointerException from the switch itself; the default branch
        // is reached only by a VideoPropertyType constant outside these five.
        switch (property) {
            case RED_SKEW:
                return getRedSkew();
            case GREEN_SKEW:
                return getGreenSkew();
            case BLUE_SKEW:
                return getBlueSkew();
            case BRIGHTNESS:
                return getBrightness();
            case SHARPNESS:
                return getSharpness();
            default: throw new AssertionError("Unknown property: " + property);
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public String toString() {
        // Passes a ToJsonString named after the runtime class to the superclass's
        // toString(ToJsonString), then adds this class's fields through putAllFields with
        // SerialReceiver.class.
        return super.toString(new ToJsonString(getClass().getName()))
                    .putAllFields(SerialReceiver.class, this)
                    .toString();
    }

}
