/*
 * Names five video properties: three colour skews, brightness and sharpness.
 */
package com.telravia.vitex.serial;

public enum VideoPropertyType {
  RED_SKEW,
  GREEN_SKEW,
  BLUE_SKEW,
  BRIGHTNESS,
  SHARPNESS;
}
