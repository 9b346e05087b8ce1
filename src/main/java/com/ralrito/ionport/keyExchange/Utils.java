/*
 * Reads and writes a Key as one binary field, the form that every key, nonce, ciphertext and MAC
 * in these records takes.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.serialization.Reader;
import com.ralrito.ionport.serialization.Writer;

import java.io.IOException;

public class Utils
{
    public static Key readKey(Reader reader) throws IOException
    {
        byte[] keyData = reader.readBinary();
        return new Key(keyData);
    }

    public static void writeKey(Writer writer, Key key) throws IOException
    {
        writer.writeBinary(key.data, key.size());
    }
}
