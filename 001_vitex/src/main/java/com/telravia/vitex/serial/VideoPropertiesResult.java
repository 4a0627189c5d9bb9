/*
 * Holds five video levels once all of them are read. Each level is checked on construction to lie
 * in 0 to 100, and each can be read by getter or by VideoPropertyType key.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;

class VideoPropertiesResult implements VideoProperties {

    private final int redSkew;
    private final int greenSkew;
    private final int blueSkew;
    private final int brightness;
    private final int sharpness;

    /**
     * The parameter order matches the video arguments of SerialReceiver's constructor, which
     * GetReceiver fills from these getters one by one.
     */
    public VideoPropertiesResult(int redSkew,
                                 int greenSkew,
                                 int blueSkew,
                                 int brightness,
                                 int sharpness) {
        // Bounds are inclusive: 0 and 100 pass, while -1 or 101 throws IllegalArgumentException
        // naming the field and value before any field is assigned.
        Preconditions.checkArgument(redSkew >= 0 && redSkew <= 100, "redSkew is out of range: " + redSkew);
        Preconditions.checkArgument(greenSkew >= 0 && greenSkew <= 100, "greenSkew is out of range: " + greenSkew);
        Preconditions.checkArgument(blueSkew >= 0 && blueSkew <= 100, "blueSkew is out of range: " + blueSkew);
        Preconditions.checkArgument(brightness >= 0 && brightness <= 100, "brightness is out of range: " + brightness);
        Preconditions.checkArgument(sharpness >= 0 && sharpness <= 100, "sharpness is out of range: " + sharpness);
        this.redSkew = redSkew;
        this.greenSkew = greenSkew;
        this.blueSkew = blueSkew;
        this.brightness = brightness;
        this.sharpness = sharpness;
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
        // Switching on a null key throws NullPointerException; the default branch fires only for a
        // constant outside these five, for example one added to VideoPropertyType without a case
        // here.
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

}
