/*
 * Wraps a JCE AES cipher in ECB mode without padding so that callers can encrypt single 16-byte
 * blocks, and defines the Block and SecureBlock holders used by the CMAC and CTR code. The
 * constructor does nothing; AesEncryptContext gives the cipher its key.
 */
package com.ralrito.ionport.crypto.impl;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class AesContext
{
    public static final int BLOCK_SIZE = 16;

    public static class Block
    {
        public byte[] data = new byte[BLOCK_SIZE];
    }

    public static class SecureBlock extends Block
    {
        public SecureBlock()
        {
        }

        /**
         * Copies at most 16 bytes; if src is shorter, the remaining bytes stay zero.
         */
        public SecureBlock(byte[] src)
        {
            for (int i = 0; i < data.length && i < src.length; ++i)
            {
                data[i] = src[i];
            }
        }

        /**
         * Zeroes the block in place.
         */
        public void destroy()
        {
            for (int i = 0; i < data.length; ++i)
            {
                data[i] = 0;
            }
        }
    }

    AesContext(Key key, int keySize) throws GeneralSecurityException
    {
    }

    /**
     * All of src is processed and NoPadding rejects partial blocks, so src must be a multiple of
     * 16 bytes long; the CMAC code passes the same array as dest and src.
     */
    void encryptBlock(byte[] dest, byte[] src)  throws GeneralSecurityException
    {
        aesCipher.doFinal(src, 0, src.length, dest, 0);
    }

    Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
}
