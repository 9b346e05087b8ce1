/*
 * Checks whether bytes are valid UTF-8 using one shared decoder.
 */
package com.ralrito.ionport.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class StringUtils {
    private static CharsetDecoder csdUTF8 = Charset.forName("UTF-8").newDecoder();

    /**
     * Returns true if the buffer decodes as valid UTF-8.
     */
    public static boolean isValidUtf8(byte[] buffer) {
        try {
            // The decoder keeps state, so callers take turns and reset it first.
            synchronized (csdUTF8) {
                csdUTF8.reset();
                // Malformed input throws CharacterCodingException, giving false; an empty buffer
                // gives true.
                csdUTF8.decode(ByteBuffer.wrap(buffer));
            }

            return true;
        } catch (CharacterCodingException cEx) {
            return false;
        }
    }
}
