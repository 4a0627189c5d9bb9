/*
 * Five video levels, readable by named getter or by VideoPropertyType key.
 */
package com.telravia.vitex.serial;

interface VideoProperties {

    int get(VideoPropertyType key);

    int getRedSkew();

    int getGreenSkew();

    int getBlueSkew();

    int getBrightness();

    int getSharpness();
    

}
