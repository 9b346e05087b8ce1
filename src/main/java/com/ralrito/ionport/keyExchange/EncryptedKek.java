/*
 * Holds an RSA-wrapped key-encryption key and the KekIdentifier that names it, both parsed from
 * one serialized record.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.serialization.Reader;

import java.io.IOException;

public class EncryptedKek
{
    private KekIdentifier identifier;
    private Key cipherText;

    /**
     * Reads one marker-delimited record with the KekIdentifier first and the wrapped key bytes
     * second. This order must match the order in which the record was written.
     */
    public EncryptedKek(Reader reader) throws IOException
    {
        reader.readMarkerStart();
        identifier = new KekIdentifier(reader);
        cipherText = Utils.readKey(reader);
        reader.readMarkerEnd();
    }

    /**
     * EncryptedKey.create calls this factory so that the nested KEK record is read at the reader's
     * current position.
     */
    public static EncryptedKek create(Reader reader) throws IOException
    {
        return new EncryptedKek(reader);
    }

    public KekIdentifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(KekIdentifier identifier)
    {
        this.identifier = identifier;
    }

    public Key getCipherText()
    {
        return cipherText;
    }

    public void setCipherText(Key cipherText)
    {
        this.cipherText = cipherText;
    }
}
