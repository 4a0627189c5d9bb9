/*
 * Holds the client-side state of a hub device: a fixed firmware URI, a mutable name and five
 * integer video settings (red, green and blue skew, brightness, sharpness). Each setter sets the
 * inherited modified flag only when the new value differs from the stored one, so the flag tracks
 * unsaved edits. The constructor routes every value through these setters, which keeps the name
 * checks in one place; since name starts null, a new Hub is always left marked modified.
 */
package com.telravia.vitex.client;

import com.google.common.base.Preconditions;
import com.telravia.vitex.rest.DeviceType;
import com.telravia.vitex.rest.ToJsonString;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a Hub Unit.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("CN_IMPLEMENTS_CLONE_BUT_NOT_CLONEABLE")
public final class Hub extends Device implements VideoProperties, VitexDevice {
    private final URI firmware;
    private String name;
    /**
     * The int settings hold 0 before the constructor assigns them, so passing 0 to their setters
     * changes nothing and does not touch the flag.
     */
    private int redSkew;
    private int greenSkew;
    private int blueSkew;
    private int brightness;
    private int sharpness;

    public Hub(
            final URI firmware,
            final String name,
            final int redSkew,
            final int greenSkew,
            final int blueSkew,
            final int brightness,
            final int sharpness,
            final URI parentPort,
            final Map<Integer, URI> childrenPorts) {
        super(DeviceType.HUB, parentPort, childrenPorts);

        Preconditions.checkNotNull(firmware, "firmware may not be null");

        this.firmware = firmware;
        // Name always counts as a change here, so the object is marked modified whatever the other
        // values are.
        setName(name);
        // No range check is made on these ints; any value, negative included, is stored.
        setRedSkew(redSkew);
        setGreenSkew(greenSkew);
        setBlueSkew(blueSkew);
        setBrightness(brightness);
        setSharpness(sharpness);
    }

    /**
     *
     * @return The URI of the firmware entity representing the firmware version
     * that is loaded onto the device.
     */
    @Override
    public URI getFirmware() {
        return this.firmware;
    }

    @Override
    public Hub clone() {
        final Hub result = new Hub(
                getFirmware(),
                getName(),
                redSkew,
                greenSkew,
                blueSkew,
                brightness,
                sharpness,
                getParentPort(),
                childrenPorts());
        result.setUri(getUri());
        // Overrides the modified state the constructor just forced on, so the copy reports the
        // same flag as the original.
        result.setModified(isModified());
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final void setName(final String name) {
        Preconditions.checkNotNull(name, "name may not be null");
        // A blank name such as three spaces fails here because trim() leaves an empty string.
        Preconditions.checkArgument(!name.trim().isEmpty(), "name may not be an empty string");
        if (!name.equals(this.name)) {
            setModified(true);
            this.name = name;
        }
    }

    @Override
    public int getRedSkew() {
        return redSkew;
    }

    @Override
    public void setRedSkew(final int redSkew) {
        // Example: with a stored 5, setRedSkew(5) leaves the flag alone while setRedSkew(6) sets
        // it and stores 6.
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
    public void setGreenSkew(final int greenSkew) {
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
    public void setBlueSkew(final int blueSkew) {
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
    public void setBrightness(final int brightness) {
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
    public void setSharpness(final int sharpness) {
        if (this.sharpness != sharpness) {
            setModified(true);
            this.sharpness = sharpness;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Hub)) {
            return false;
        }
        final Hub other = (Hub) o;
        // Every field is compared; firmware and name are checked non-null during construction, so
        // calling equals on them directly cannot throw.
        return super.equals(o)
                && firmware.equals(other.getFirmware())
                && name.equals(other.getName())
                && this.redSkew == other.getRedSkew()
                && this.greenSkew == other.getGreenSkew()
                && this.blueSkew == other.getBlueSkew()
                && this.brightness == other.getBrightness()
                && this.sharpness == other.getSharpness();
    }

    @Override
    public int hashCode() {
        // Combines the Device hash with all seven hub fields, matching the set that equals
        // compares.
        return 31 * super.hashCode() + Objects.hash(
                firmware,
                name,
                redSkew, greenSkew, blueSkew,
                brightness, sharpness);
    }

    @Override
    public String toString() {
        return super.toString(new ToJsonString(getClass().getName()))
                .putAllFields(Hub.class, this)
                .toString();
    }
}
