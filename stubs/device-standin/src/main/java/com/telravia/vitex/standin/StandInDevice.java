// Stand-in for one video-extender device (dispatcher, hub, receiver or display) of a serial
// network: it keeps the device's state in memory and answers the requests of
// shared/device-protocol.md from it.
package com.telravia.vitex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The state of one device and its answers to requests. Not thread-safe. */
final class StandInDevice {
  static final int DISPATCHER = 0;
  static final int HUB = 1;
  static final int RECEIVER = 2;
  static final int DISPLAY = 3;
  static final String[] TYPES = {"DISPATCHER", "HUB", "RECEIVER", "DISPLAY"};

  static final int SUCCESS = 0;
  static final int UNRECOGNIZED_REQUEST = 1;
  static final int TIMEOUT = 2;
  static final int UNSUPPORTED_VALUE = 3;
  static final int INVALID_PARAMETER_COUNT = 4;
  static final int ILLEGAL_STATE = 5;
  static final int FIRMWARE_CORRUPT = 6;
  static final int UNSUPPORTED_REQUEST = 7;

  final int type;
  final int outputPorts;
  final byte[] mac;
  final int[] firmwareVersion = new int[3];
  String name;
  /** Red, green and blue skew, brightness and sharpness, each 0..100. */
  final int[] video = {50, 50, 50, 50, 50};
  boolean audioEnabled = true;
  boolean videoEnabled = true;
  byte[] edid = new byte[0];
  byte[] firmware = new byte[0];
  private ByteArrayOutputStream update;
  private int updateLength;
  private int lastId = -1;
  private byte[] lastRequest;
  private byte[] lastAnswer;

  StandInDevice(int type, int outputPorts, byte[] mac) {
    this.type = type;
    this.outputPorts = outputPorts;
    this.mac = mac;
  }

  /**
   * Answers a request; a frame that repeats the previous one's id and data is a resend and gets
   * the previous answer again without being carried out twice.
   */
  byte[] answer(int requestId, byte[] data) {
    if (requestId == lastId && Arrays.equals(data, lastRequest)) {
      return lastAnswer;
    }
    lastId = requestId;
    lastRequest = data;
    lastAnswer = handle(data);
    return lastAnswer;
  }

  static byte[] response(int responseType, byte... payload) {
    byte[] result = new byte[3 + payload.length];
    result[1] = (byte) (responseType >> 8);
    result[2] = (byte) responseType;
    System.arraycopy(payload, 0, result, 3, payload.length);
    return result;
  }

  private boolean supports(int request) {
    if (request == 0x01) {
      return true;
    }
    if (request == 0x11) {
      return type == DISPATCHER || type == DISPLAY;
    }
    if (request == 0x12) {
      return type == DISPATCHER;
    }
    if (request >= 0x02 && request <= 0x06) {
      return type != DISPLAY;
    }
    if (request >= 0x07 && request <= 0x10) {
      return type == HUB || type == RECEIVER;
    }
    return type == RECEIVER;
  }

  private byte[] handle(byte[] data) {
    if (data.length == 0) {
      return response(INVALID_PARAMETER_COUNT);
    }
    int request = data[0] & 0xff;
    if (request == 0 || (request > 0x12 && request < 0x17) || request > 0x1a) {
      return response(UNRECOGNIZED_REQUEST);
    }
    if (!supports(request)) {
      return response(UNSUPPORTED_REQUEST);
    }
    int arguments = data.length - 1;
    switch (request) {
      case 0x01:
        if (arguments != 0) {
          return response(INVALID_PARAMETER_COUNT);
        }
        return response(SUCCESS, (byte) type, (byte) firmwareVersion[0],
            (byte) firmwareVersion[1], (byte) firmwareVersion[2], (byte) outputPorts);
      case 0x02:
        return arguments != 0 ? response(INVALID_PARAMETER_COUNT)
            : response(SUCCESS, name.getBytes(StandardCharsets.UTF_8));
      case 0x03:
        String newName;
        try {
          newName = StandardCharsets.UTF_8.newDecoder()
              .decode(ByteBuffer.wrap(data, 1, arguments)).toString();
        } catch (CharacterCodingException e) {
          return response(UNSUPPORTED_VALUE);
        }
        if (newName.trim().isEmpty() || newName.length() > 20) {
          return response(UNSUPPORTED_VALUE);
        }
        name = newName;
        return response(SUCCESS);
      case 0x04:
        if (arguments != 3) {
          return response(INVALID_PARAMETER_COUNT);
        }
        updateLength = (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
        update = new ByteArrayOutputStream();
        return response(SUCCESS);
      case 0x05:
        if (update == null) {
          return response(ILLEGAL_STATE);
        }
        update.write(data, 1, arguments);
        return response(SUCCESS);
      case 0x06:
        if (arguments != 0) {
          return response(INVALID_PARAMETER_COUNT);
        }
        if (update == null) {
          return response(ILLEGAL_STATE);
        }
        byte[] image = update.toByteArray();
        update = null;
        // An image is taken when it is whole: not empty and as long as announced.
        if (image.length == 0 || image.length != updateLength) {
          return response(FIRMWARE_CORRUPT);
        }
        firmware = image;
        return response(SUCCESS);
      case 0x11:
        if (arguments != 0) {
          return response(INVALID_PARAMETER_COUNT);
        }
        return edid.length == 0 ? response(TIMEOUT) : response(SUCCESS, edid);
      case 0x12:
        edid = Arrays.copyOfRange(data, 1, data.length);
        return response(SUCCESS);
      default:
        break;
    }
    // The getters have odd codes, each followed by its setter.
    boolean get = request % 2 == 1;
    if (get ? arguments != 0 : arguments != 1) {
      return response(INVALID_PARAMETER_COUNT);
    }
    if (request < 0x17) {
      int property = (request - 0x07) / 2;
      if (get) {
        return response(SUCCESS, (byte) video[property]);
      }
      int value = data[1] & 0xff;
      if (value > 100) {
        return response(UNSUPPORTED_VALUE);
      }
      video[property] = value;
      return response(SUCCESS);
    }
    boolean audio = request >= 0x19;
    if (get) {
      return response(SUCCESS, (byte) ((audio ? audioEnabled : videoEnabled) ? 1 : 0));
    }
    if (data[1] != 0 && data[1] != 1) {
      return response(UNSUPPORTED_VALUE);
    }
    if (audio) {
      audioEnabled = data[1] == 1;
    } else {
      videoEnabled = data[1] == 1;
    }
    return response(SUCCESS);
  }
}
