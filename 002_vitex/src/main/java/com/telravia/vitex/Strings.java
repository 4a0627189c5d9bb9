package com.telravia.vitex;

import com.google.common.primitives.UnsignedBytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A class for String manipulation methods.
 */
public class Strings {
    
    /**
     * Prints the remaining bytes in the buffer as 2 char hex Strings, in
     * the format of {@link Arrays#toString(Object[])}. Consumes the
     * remaining bytes of the buffer.
     * 
     * @param in  a buffer.
     * @return a String with the remaining bytes in the buffer as 2 char hex
     * Strings, enclosed in brackets and separated by ", ".
     */
    public static String toHex(ByteBuffer in) {
        // One slot per remaining byte. The buffer's position advances to its limit, so a second
        // call on the same buffer returns "[]".
        String[] out = new String[in.remaining()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Strings.toHex(in.get());
        }
        
        // An empty buffer gives "[]". Otherwise it gives, for example, "[0a, ff]".
        return Arrays.toString(out);
    }
    
    /**
     * Converts a single byte to hexadecimal.
     * 
     * @param in  the byte to be converted.
     * 
     * @return a 2 char hex String, without prefix.
     */
    public static String toHex(byte in) {
        final StringBuilder sb = new StringBuilder(2);
        // UnsignedBytes.toInt maps the signed byte into 0..255 first. Without it, (byte) -1 would
        // print as "ffffffff" instead of "ff".
        sb.append(Integer.toHexString(UnsignedBytes.toInt(in)));
        // Values below 16 give a single digit, so it is left-padded. For example, 10 gives "a",
        // which becomes "0a".
        if (sb.length() < 2) {
            sb.insert(0, "0");
        }

        return sb.toString();
    }
}
