/*
 * Models a receiver device whose name and video and audio settings can be edited, while the
 * firmware URI stays fixed. Each setter writes its field only when the new value differs, and then
 * calls setModified(true), so the flag marks an unsaved change since it was last cleared. The
 * constructor fills the fields through these setters, so building a Receiver already calls
 * setModified(true); code that builds one from server state clears the flag afterwards. equals and
 * hashCode both combine the Device part with every receiver field.
 */
package com.telravia.vitex.client;

import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE"})
public final class Receiver extends Device implements VideoProperties, VitexDevice {
    // Required and set only once, since no setter exists for it.
    private final URI firmware;
    private String name;
    private int redSkew;
    private int greenSkew;
    private int blueSkew;
    private int brightness;
    private int sharpness;
    private boolean videoEnabled;
    private boolean audioEnabled;

    public Receiver(
        URI firmware,
        String name,
        int redSkew,
        int greenSkew,
        int blueSkew,
        int brightness,
        int sharpness,
        boolean audioEnabled,
        boolean videoEnabled,
        URI parentPort,
        Map<Integer, URI> childrenPorts
    ) {
        super(DeviceType.RECEIVER, parentPort, childrenPorts);
        com.google.common.base.Preconditions.checkNotNull(firmware, "firmware may not be null");
        this.firmware = firmware;
        setName(name);
        setRedSkew(redSkew);
        setGreenSkew(greenSkew);
        setBlueSkew(blueSkew);
        setBrightness(brightness);
        setSharpness(sharpness);
        setAudioEnabled(audioEnabled);
        setVideoEnabled(videoEnabled);
    }

    @Override
    public URI getFirmware() {
        return firmware;
    }

    // Builds the copy through the constructor instead of Object.clone. It then copies the URI and
    // restores the source's modified flag, since the constructor's setters call setModified(true).
    @Override
    public Device clone() {
        Receiver result = new Receiver(
                getFirmware(),
                getName(),
                redSkew,
                greenSkew,
                blueSkew,
                brightness,
                sharpness,
                audioEnabled,
                videoEnabled,
                getParentPort(),
                childrenPorts()
        );

        result.setUri(getUri());
        result.setModified(isModified());

        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        com.google.common.base.Preconditions.checkNotNull(name, "name may not be null");
        com.google.common.base.Preconditions.checkArgument(!name.trim().isEmpty(), "name may not be an empty string");

        if (!name.equals(this.name)) {
            setModified(true);
            this.name = name;
        }
    }

    @Override
    public int getRedSkew() {
        return redSkew;
    }

    // E.g. setRedSkew(5) when redSkew is already 5 changes nothing and does not mark the device
    // modified, while any other value does. The other video setters follow the same rule.
    @Override
    public void setRedSkew(int redSkew) {
        com.google.common.base.Preconditions.checkNotNull(redSkew, "redSkew may not be null");

        if (this.redSkew != redSkew) {
            setModified(true);
            this.redSkew = redSkew;
        }
    }

    @Override
    public int getGreenSkew() {
        return greenSkew;
    }

    @Override
    public void setGreenSkew(int greenSkew) {
        if (this.greenSkew != greenSkew) {
            setModified(true);
            this.greenSkew = greenSkew;
        }
    }

    @Override
    public int getBlueSkew() {
        return blueSkew;
    }

    @Override
    public void setBlueSkew(int blueSkew) {
        if (this.blueSkew != blueSkew) {
            setModified(true);
            this.blueSkew = blueSkew;
        }
    }

    @Override
    public int getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.brightness != brightness) {
            setModified(true);
            this.brightness = brightness;
        }
    }

    @Override
    public int getSharpness() {
        return sharpness;
    }

    @Override
    public void setSharpness(int sharpness) {
        if (this.sharpness != sharpness) {
            setModified(true);
            this.sharpness = sharpness;
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        if (this.audioEnabled != audioEnabled) {
            setModified(true);
            this.audioEnabled = audioEnabled;
        }
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        if (this.videoEnabled != videoEnabled) {
            setModified(true);
            this.videoEnabled = videoEnabled;
        }
    }

    // Only another Receiver can be equal, and the Device part must match as well.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Receiver)) {
            return  false;
        }

        Receiver other = (Receiver)o;

        // Compares the device, as hashCode does, and then the fields of the receiver.
        return super.equals(o) &&
                firmware.equals(other.getFirmware()) &&
                name.equals(other.getName()) &&
                redSkew == other.getRedSkew() &&
                greenSkew == other.getGreenSkew() &&
                blueSkew == other.getBlueSkew() &&
                brightness == other.getBrightness() &&
                sharpness == other.getSharpness() &&
                videoEnabled == other.isVideoEnabled() &&
                audioEnabled == other.isAudioEnabled();
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() +
                Objects.hash(firmware, name, redSkew, greenSkew, blueSkew, brightness, sharpness, videoEnabled, audioEnabled);
    }

    @Override
    public String toString() {
        return super.toString(new ToJsonString(getClass().getName())).
                putAllFields(Receiver.class, this).
                toString();
    }
}
