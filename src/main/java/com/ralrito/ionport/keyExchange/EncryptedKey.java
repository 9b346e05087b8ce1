/*
 * Models one data key sealed under a KEK: the RSA-wrapped KEK record plus a nonce, a ciphertext
 * and a MAC, which KeyDecryptor uses to decrypt and authenticate the key. create parses the nested
 * record from a Reader, and the constructor and setters let callers assemble or replace the parts
 * directly.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.serialization.Reader;

import java.io.IOException;

public class EncryptedKey
{
    private EncryptedKek encryptedKek;
    private Key nonce;
    private Key cipherText;
    private Key mac;

    /**
     * Stores the parts as given, with no length or null checks, and KeyDecryptor later reads every
     * one of them.
     */
    public EncryptedKey(EncryptedKek encryptedKek, Key nonce, Key cipherText, Key mac)
    {
        this.encryptedKek = encryptedKek;
        this.nonce = nonce;
        this.cipherText = cipherText;
        this.mac = mac;
    }

    /**
     * The layout is an outer marker pair that encloses the EncryptedKek record, followed by an
     * inner marker pair holding the nonce, ciphertext and MAC as three binary fields in that
     * order.
     */
    public static EncryptedKey create(Reader reader) throws IOException
    {
        reader.readMarkerStart();
        EncryptedKek encryptedKek = EncryptedKek.create(reader);

        reader.readMarkerStart();
        Key nonce = Utils.readKey(reader);
        Key cipherText = Utils.readKey(reader);
        Key mac = Utils.readKey(reader);
        // The inner group closes before the outer one, and each end matches one of the two starts
        // above.
        reader.readMarkerEnd();
        reader.readMarkerEnd();

        return new EncryptedKey(encryptedKek, nonce, cipherText, mac);
    }

    public EncryptedKek getEncryptedKek()
    {
        return encryptedKek;
    }

    public void setEncryptedKek(EncryptedKek encryptedKek)
    {
        this.encryptedKek = encryptedKek;
    }

    public Key getNonce()
    {
        return nonce;
    }

    public void setNonce(Key nonce)
    {
        this.nonce = nonce;
    }

    public Key getCipherText()
    {
        return cipherText;
    }

    public void setCipherText(Key cipherText)
    {
        this.cipherText = cipherText;
    }

    public Key getMac()
    {
        return mac;
    }

    public void setMac(Key mac)
    {
        this.mac = mac;
    }
}
