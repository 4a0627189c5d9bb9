/*
 * Names the request kinds: a response marker, get/set pairs for device properties, three
 * firmware-update steps, reserved slots, and video and audio enable queries.
 */
package com.telravia.vitex.serial;

public enum RequestType {
  RESPONSE,
  GET_TYPE,
  GET_DEVICE_NAME,
  SET_DEVICE_NAME,
  START_FIRMWARE_UPDATE,
  APPEND_FIRMWARE_UPDATE,
  END_FIRMWARE_UPDATE,
  GET_RED_SKEW,
  SET_RED_SKEW,
  GET_GREEN_SKEW,
  SET_GREEN_SKEW,
  GET_BLUE_SKEW,
  SET_BLUE_SKEW,
  GET_BRIGHTNESS,
  SET_BRIGHTNESS,
  GET_SHARPNESS,
  SET_SHARPNESS,
  GET_EDID,
  SET_EDID,
  RESERVED_1,

  /**
   * Not used.
   */
  RESERVED_2,

  /**
   * Not used.
   */
  RESERVED_3,
  
  /**
   * Not used.
   */
  RESERVED_4,

  /**
   * Removing a reserved constant would shift the ordinal of every constant after it.
   */
  IS_VIDEO_ENABLED,
  SET_VIDEO_ENABLED,
  IS_AUDIO_ENABLED,
  SET_AUDIO_ENABLED
}
