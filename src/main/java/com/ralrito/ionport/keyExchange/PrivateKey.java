/*
 * Serializes and parses a private key record. One outer marker pair holds a header group with the
 * KeyIdentifier and creation time, then a body group with the type tag "private" and the raw key
 * bytes. create and write follow the same nesting and order, and DecryptedKek uses the key bytes
 * for RSA decryption.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.I3CoreException;
import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.Reader;
import com.ralrito.ionport.serialization.Writer;

import java.io.IOException;

public class PrivateKey
{
    private KeyIdentifier keyIdentifier;
    private DateWithNanoseconds created;
    private Key privateKey;

    public static PrivateKey create(Reader reader) throws IOException
    {
        // The first marker opens the whole record and the second opens the header group.
        reader.readMarkerStart();
        reader.readMarkerStart();
        KeyIdentifier identifier = new KeyIdentifier(reader);
        DateWithNanoseconds created = reader.readAbsoluteTime();
        reader.readMarkerEnd();

        reader.readMarkerStart();
        String type = reader.readString();

        // Rejects a record with any other tag, such as one written by PublicKey, by throwing
        // I3CoreException before the key bytes are read.
        if (!type.equals("private"))
        {
            throw new I3CoreException("Incorrect type in serialized key, expected \"private\" but found \"" + type + "\"");
        }

        Key key = Utils.readKey(reader);
        reader.readMarkerEnd();
        reader.readMarkerEnd();

        return new PrivateKey(identifier, created, key);
    }

    public PrivateKey(KeyIdentifier identifier, DateWithNanoseconds created, Key privateKey)
    {
        this.keyIdentifier = identifier;
        this.created = created;
        this.privateKey = privateKey;

    }

    /**
     * Mirrors create: the outer group, then a header of identifier and time, then a body of tag
     * and key bytes. The braces only show the nesting.
     */
    public void write(Writer writer) throws IOException
    {
        writer.writeMarkerStart();
        {
            writer.writeMarkerStart();
            keyIdentifier.write(writer);
            writer.writeAbsoluteTime(created);
            writer.writeMarkerEnd();

            writer.writeMarkerStart();
            {
                writer.writeString("private");
                Utils.writeKey(writer, privateKey);
            }
            writer.writeMarkerEnd();
        }
        writer.writeMarkerEnd();
    }

    public KeyIdentifier getKeyIdentifier()
    {
        return keyIdentifier;
    }

    /**
     * Each call returns a new DateWithNanoseconds built from the stored one rather than the field
     * itself.
     */
    public DateWithNanoseconds getCreated()
    {
        return new DateWithNanoseconds(created);
    }

    /**
     * Returns the stored Key object itself, so callers share it.
     */
    public Key getPrivateKey()
    {
        return privateKey;
    }

}
