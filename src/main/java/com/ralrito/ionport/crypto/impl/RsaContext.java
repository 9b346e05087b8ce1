/*
 * Generates RSA key pairs and returns both keys DER-encoded; its constructors store nothing.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.util.KeyUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public class RsaContext
{
    private static KeyUtils keyUtils = new KeyUtils();

    /**
     * Carries no data; RsaPrivateContext passes a new one to the three-argument constructor.
     */
    public static class TagPrivate
    {
    }

    public enum EPadding
    {
        None,
        ePadding_PKCS1,
        ePadding_PKCS1_OAEP
    }

    public RsaContext()
    {
    }

    public RsaContext(byte[] key, int keySize, TagPrivate tagPrivate)
    {
    }

    /**
     * Lengths outside 512 to 32768 bits inclusive raise an unchecked I3CryptoException before any
     * generator is made: 511 fails, 512 proceeds.
     */
    public void createKeyPair(
            int keyLength,
            Key privateKey,
            Key publicKey)
            throws GeneralSecurityException
    {
        // Validate key length: at least a minimum length, and not excessively large
        if (keyLength < 512)
        {
            throw new I3CryptoException("RSA key length is insufficient");
        }

        if (keyLength > 32768)
        {
            throw new I3CryptoException("Excessively large RSA key length specified");
        }

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

        // Counts as one use toward the SecureRandomFactory reseed limit.
        SecureRandom random = SecureRandomFactory.getInstance();
        keyGen.initialize(keyLength, random);

        KeyPair keyPair = keyGen.generateKeyPair();

        // Fills the data fields of the caller's Key objects instead of returning keys.
        privateKey.data = keyUtils.getDEREncodingFromPrivateKey(keyPair.getPrivate());

        publicKey.data = keyUtils.getDEREncodingFromPublicKey(keyPair.getPublic());
    }
}
