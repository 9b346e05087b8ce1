/*
 * An AesContext whose ECB cipher is keyed for encryption; the constructor checks the key size and
 * then initialises the cipher.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.SasfException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptContext extends AesContext
{
    @Override
    public void encryptBlock(byte[] dest, byte[] src)  throws GeneralSecurityException
    {
        super.encryptBlock(dest, src);
    }

    public AesEncryptContext(Key key, int keySize) throws GeneralSecurityException
    {
        super(key, keySize);
        // The aesCipher field initialiser has already run by now, so rekey can call init on it.
        rekey(key, keySize);
    }

    /**
     * keySize is a byte count: only 16, 24 or 32 are accepted, and any other value raises
     * SasfException before the cipher is touched. The key spec is built from key.data before
     * key.destroy() is called.
     */
    private void rekey(Key key, int keySize) throws InvalidKeyException
    {
        if (keySize != 16 && keySize != 24 && keySize != 32)
        {
            throw new SasfException("Key for AES must be 128, 192, or 256 bits (16, 24, or 32 bytes)");
        }

        SecretKeySpec aesKey = new SecretKeySpec(key.data, "AES");
        key.destroy();
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
    }
}
