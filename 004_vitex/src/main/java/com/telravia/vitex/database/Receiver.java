/*
 * Models a receiver device: its firmware ids, colour skews, brightness, sharpness and audio/video
 * switches, on top of the common Device state. The constructor passes DeviceType.RECEIVER to
 * Device, rejects a null device name, then stores every other value through its own setters. None
 * of the setters check ranges. Receivers narrows the int settings to unsigned bytes when writing
 * them, so a value outside 0 to 255 is accepted here but fails later on insert or update.
 */
package com.telravia.vitex.database;

import com.google.common.base.Preconditions;
import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.jperipheral.SerialPort;

public final class Receiver extends Device implements Programmable
{
    /**
     * Raw firmware id bytes. Receivers stores them without conversion, and toString renders them
     * in hex.
     */
    private byte firmwareAppendId;
    private byte firmwareEndId;
    /**
     * Kept as int, but persisted as an unsigned byte. For example, 200 round-trips as 200, while
     * 300 makes Receivers.insert or update throw.
     */
    private int redSkew;
    private int greenSkew;
    private int blueSkew;
    private int brightness;
    private int sharpness;
    private boolean audioEnabled;
    private boolean videoEnabled;

    public Receiver(SerialPort serverPort, ByteBuffer path, long parentPortId,
                    String firmwareVersion,
                    String deviceName,
                    int redSkew, int greenSkew, int blueSkew,
                    int brightness, int sharpness,
                    boolean audioEnabled, boolean videoEnabled,
                    byte firmwareAppendId, byte firmwareEndId,
                    DateTime lastRead)
    {
        super(serverPort, path, parentPortId, DeviceType.RECEIVER, firmwareVersion, lastRead);
        // Checked before setDeviceName, so a null name fails here with this message rather than
        // inside the setter.
        Preconditions.checkNotNull(deviceName, "deviceName may not be null");
        setDeviceName(deviceName);
        setFirmwareAppendId(firmwareAppendId);
        setFirmwareEndId(firmwareEndId);
        setRedSkew(redSkew);
        setGreenSkew(greenSkew);
        setBlueSkew(blueSkew);
        setBrightness(brightness);
        setSharpness(sharpness);
        setAudioEnabled(audioEnabled);
        setVideoEnabled(videoEnabled);
    }

    @Override
    public byte getFirmwareAppendId()
    {
        return firmwareAppendId;
    }

    @Override
    public void setFirmwareAppendId(byte id)
    {
        this.firmwareAppendId = id;
    }

    @Override
    public byte getFirmwareEndId()
    {
        return firmwareEndId;
    }

    @Override
    public void setFirmwareEndId(byte id)
    {
        this.firmwareEndId = id;
    }

    public int getRedSkew()
    {
        return redSkew;
    }

    public void setRedSkew(int redSkew)
    {
        this.redSkew = redSkew;
    }

    public int getGreenSkew()
    {
        return greenSkew;
    }

    public void setGreenSkew(int greenSkew)
    {
        this.greenSkew = greenSkew;
    }

    public int getBlueSkew()
    {
        return blueSkew;
    }

    public void setBlueSkew(int blueSkew)
    {
        this.blueSkew = blueSkew;
    }

    public int getBrightness()
    {
        return brightness;
    }

    public void setBrightness(int brightness)
    {
        this.brightness = brightness;
    }

    public int getSharpness()
    {
        return sharpness;
    }

    public void setSharpness(int sharpness)
    {
        this.sharpness = sharpness;
    }

    public boolean isVideoEnabled()
    {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled)
    {
        this.videoEnabled = videoEnabled;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled)
    {
        this.audioEnabled = audioEnabled;
    }

    @Override
    public String toString()
    {
        // putAllFields adds every Receiver field. The two firmware ids are then put again as hex
        // strings, so they read as hex instead of signed numbers.
        return toString(new ToJsonString(Receiver.class.getName())
             .putAllFields(Receiver.class, this)
                       )
             .put("firmwareAppendId", Strings.toHex(firmwareAppendId))
             .put("firmwareEndId", Strings.toHex(firmwareEndId))
                       .toString();
    }
}
