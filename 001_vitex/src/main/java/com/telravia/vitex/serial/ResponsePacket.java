/*
 * Immutable pairing of a packet ID with the ResponseType received for it. The type is required,
 * and toString shows the ID in hex.
 */
package com.telravia.vitex.serial;

import com.google.common.base.Preconditions;
import com.telravia.vitex.Strings;
import com.telravia.vitex.rest.ToJsonString;

public final class ResponsePacket {
  private final byte packetId;
  private final ResponseType type;

  public ResponsePacket(byte packetId, ResponseType type) {
    Preconditions.checkNotNull(type, "type may not be null");
    this.packetId = packetId;
    this.type = type;
  }

  /**
   * @return The packetId of the request.
   */
  public byte getPacketId() {
    return packetId;
  }

  /**
   *
   * @return the response type of the request.
   */
  public ResponseType getType() {
    return type;
  }

  @Override
  public String toString() {
    return (new ToJsonString(getClass().getName()))
        .putAllFields(ResponsePacket.class, this)
        .put("packetId", Strings.toHex(packetId))
        .toString();
  }
}
