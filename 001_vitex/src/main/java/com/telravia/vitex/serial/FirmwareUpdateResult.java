/*
 * Immutable pair of byte IDs named after the last append and end firmware-update steps. toString
 * renders both fields through ToJsonString.
 */
package com.telravia.vitex.serial;

import com.telravia.vitex.rest.ToJsonString;

public final class FirmwareUpdateResult {
  private final byte lastAppendId;
  private final byte lastEndId;

  public FirmwareUpdateResult(byte lastAppendId, byte lastEndId) {
    this.lastAppendId = lastAppendId;
    this.lastEndId = lastEndId;
  }

  public byte getLastAppendId() {
    return lastAppendId;
  }

  public byte getLastEndId() {
    return lastEndId;
  }

  @Override
  public String toString() {
    return (new ToJsonString(getClass().getName()))
        .putAllFields(FirmwareUpdateResult.class, this)
        .toString();
  }
}
