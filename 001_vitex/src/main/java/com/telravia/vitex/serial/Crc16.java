package com.telravia.vitex.serial;

import com.google.common.collect.Maps;
import com.google.common.primitives.UnsignedBytes;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the MessageDigest interface for CRC-16.
 *
 */
public final class Crc16 extends MessageDigest {
  /**
   * All values are left-justified in a 16-bit field
   */
  private static final int INITIAL_VALUE = 0xffff;

  /**
   * Running register; only the low 16 bits are significant, and bits above them are masked off
   * before use.
   */
  private int value = INITIAL_VALUE;

  /**
   * Keeps track of which algorithms have lookup tables.
   */
  private static Map<Integer, WeakReference<short[]>> algorithmToLookupTable = Maps.newHashMap();

  /**
   * Shared per-polynomial table of 256 entries, indexed by the unsigned byte formed from the
   * register's high byte XOR the input byte.
   */
  private final short[] lookupTable;

  private final Logger log = LoggerFactory.getLogger(Crc16.class);

  /**
   * @param polynomial The polynomial to use. One easy way to specify a
   * polynomial is to set bits corresponding to the power of the term will be
   * set. For example, to use the polynomial x^16 + x^15 + x^2 + 1, set bits 0,
   * 2, 15 and 16. In Java code: polynomial = (1
   * &lt;&lt; 16) | (1 &lt;&lt; 15) | (1 &lt;&lt; 2) | (1 &lt;&lt;
   * 0).
   */
  public Crc16(int polynomial) {
    super("CRC16: " + polynomial);
    // Tables are cached weakly per polynomial so they can be reclaimed once no instance uses them;
    // the map is not synchronized, so concurrent construction may build a table twice or corrupt
    // the map.
    WeakReference<short[]> lookupTableReference = algorithmToLookupTable.get(polynomial);
    short[] lookupTable = (lookupTableReference == null) ? null : lookupTableReference.get();
    if (lookupTable == null) {
      lookupTable = new short[256];
      for (int i = 0; i < 256; ++i) {
        lookupTable[i] = calculateCrc(polynomial, UnsignedBytes.checkedCast(i));
      }
      algorithmToLookupTable.put(polynomial, new WeakReference<>(lookupTable));
    }
    this.lookupTable = lookupTable;
  }

  @Override
  protected void engineUpdate(byte nextByte) {
    // Extracts bits 8 to 15 of the register, for example value 0x1234 gives head byte 0x12.
    byte headByte = (byte) ((value & 0xffff) >>> 8);
    // Table-driven step: shift the register left one byte and fold in the entry selected by head
    // XOR input; any bits shifted above 16 are discarded on the next mask.
    value = (value << 8) ^ lookupTable[UnsignedBytes.toInt(headByte) ^ UnsignedBytes.toInt(nextByte)];
    if (log.isDebugEnabled()) {
      log.debug("checksum after 0x" + toHex(nextByte) + " is [" + toHex((byte) ((value >> 8) & 0xff)) + ", " + toHex((byte) (value & 0xff)) + "]");
    }
  }

  private static String toHex(byte b) {
    StringBuilder builder = new StringBuilder(2);
    builder.append(Integer.toHexString(UnsignedBytes.toInt(b)));
    // Pads to two digits, so 0x0a prints as "0a".
    if (builder.length() < 2) {
      builder.insert(0, "0");
    }
    return builder.toString();
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    for (int i = offset; i < offset + len; ++i) {
      engineUpdate(input[i]);
    }
  }

  @Override
  protected byte[] engineDigest() {
    byte[] result = new byte[2];
    // Final XOR with 0xffff, then the result is emitted big-endian, high byte first.
    value = value ^ 0xffff;
    result[0] = (byte) ((value >> 8) & 0xff);
    result[1] = (byte) (value & 0xff);
    // Resetting makes the instance reusable for the next message, as MessageDigest requires.
    engineReset();
    return result;
  }

  @Override
  protected void engineReset() {
    value = INITIAL_VALUE;
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("ICAST_QUESTIONABLE_UNSIGNED_RIGHT_SHIFT")
  private short calculateCrc(int polynomial, byte b) {
    // The byte starts in the high half of the register, as the MSB-first update expects.
    short result = (short) (UnsignedBytes.toInt(b) << 8);
    for (int i = 0; i < 8; ++i) {
      short shifted = (short) (result << 1);
      // Tests bit 15, the top bit of the register, before shifting it out, XORing in the polynomial
      // when it was set.
      if ((result & 0x8000) != 0) {
        result = (short) (shifted ^ polynomial);
      } else {
        result = shifted;
      }
    }
    return result;
  }
}
