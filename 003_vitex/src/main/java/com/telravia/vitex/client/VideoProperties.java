/*
 * Declares integer getters and setters for a device's red, green and blue skews, brightness and
 * sharpness.
 */
package com.telravia.vitex.client;

public interface VideoProperties {
    int getRedSkew();
    void setRedSkew(int redSkew);

    int getGreenSkew();
    void setGreenSkew(int greenSkew);

    int getBlueSkew();
    void setBlueSkew(int blueSkew);

    int getBrightness();
    void setBrightness(int brightness);

    int getSharpness();
    void setSharpness(int sharpness);
}
