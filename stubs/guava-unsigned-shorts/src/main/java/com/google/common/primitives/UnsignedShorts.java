// Stand-in for an UnsignedShorts helper that no Guava release ships (WorkerThread calls it):
// only the member the project calls.
package com.google.common.primitives;

/** Static helpers for {@code short} values treated as unsigned 16-bit numbers. */
public final class UnsignedShorts {
  private UnsignedShorts() {
  }

  /** Returns the value of {@code value} read as unsigned, in the range 0..65535. */
  public static int toInt(short value) {
    return value & 0xffff;
  }
}
