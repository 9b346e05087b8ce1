/*
 * Serializes and parses a public key record with the same layout as PrivateKey. An outer marker
 * pair surrounds a header group of KeyIdentifier and creation time and a body group of the type
 * tag "public" plus the raw key bytes. Only the tag differs between the two classes, so the tag
 * check is what stops a private key record from loading as a public key.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.I3CoreException;
import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.Reader;
import com.ralrito.ionport.serialization.Writer;

import java.io.IOException;

public class PublicKey
{
    private KeyIdentifier keyIdentifier;
    private DateWithNanoseconds created;
    private Key publicKey;

    public static PublicKey create(Reader reader) throws IOException
    {
        // Two starts, one for the whole record and one for the header, each with its matching end
        // below.
        reader.readMarkerStart();
        reader.readMarkerStart();
        KeyIdentifier identifier = new KeyIdentifier(reader);
        DateWithNanoseconds created = reader.readAbsoluteTime();
        reader.readMarkerEnd();

        reader.readMarkerStart();
        String type = reader.readString();

        // A wrong tag throws I3CoreException right after the tag is read, leaving the key bytes
        // and both end markers unread.
        if (!type.equals("public"))
        {
            throw new I3CoreException("Incorrect type in serialized key, expected \"public\" but found \"" + type + "\"");
        }

        Key key = Utils.readKey(reader);
        reader.readMarkerEnd();
        reader.readMarkerEnd();

        return new PublicKey(identifier, created, key);
    }

    public PublicKey(KeyIdentifier identifier, DateWithNanoseconds created, Key publicKey)
    {
        this.keyIdentifier = identifier;
        this.created = created;
        this.publicKey = publicKey;
    }

    /**
     * Writes the groups in the order create reads them, so changing only one side breaks parsing.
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
                writer.writeString("public");
                Utils.writeKey(writer, publicKey);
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
     * Returns a freshly constructed DateWithNanoseconds built from the field instead of the field
     * itself.
     */
    public DateWithNanoseconds getCreated()
    {
        return new DateWithNanoseconds(created);
    }

    public Key getPublicKey()
    {
        return publicKey;
    }

}
