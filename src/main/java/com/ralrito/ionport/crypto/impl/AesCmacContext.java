/*
 * Computes an AES-CMAC tag incrementally. A SharedState holds the AES encryption context and the
 * two subkeys K1 and K2 derived from the key, and several contexts can use one SharedState. Each
 * context keeps its own 16-byte accumulator and a count of the bytes in its current block. update
 * XORs input into the accumulator and encrypts a block only after more input arrives behind it, so
 * the last block stays open for calculateMac to pad and finish with K1 or K2.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.util.ArrayUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class AesCmacContext
{
    public static byte[] createDigest()
    {
        return new byte[AesContext.BLOCK_SIZE];
    }

    public AesCmacContext(byte[] key, int keySize) throws GeneralSecurityException
    {
        this.sharedState = new SharedState(key, keySize);
    }

    public AesCmacContext(SharedState sharedState)
    {
        this.sharedState = sharedState;
        this.reset();
    }

    /**
     * Input is read from pData index 0. Example on a fresh context with 20 bytes: the first loop
     * XORs 16 bytes (residualPos 16, len 4), the full-block loop is skipped, and the last loop
     * encrypts the held block, resets residualPos to 0 and XORs the remaining 4 bytes, leaving
     * residualPos at 4.
     */
    public void update(byte[] pData, int len) throws GeneralSecurityException
    {
        int pDataIndex = 0;

        // Complete the current partial block
        while (residualPos != accumulator.data.length && len != 0)
        {
            accumulator.data[residualPos++] ^= ArrayUtils.byteToInt(pData[pDataIndex++]);
            --len;
        }

        // and process any full blocks.
        while (len >= accumulator.data.length)
        {
            sharedState.aesContext.encryptBlock(accumulator.data, accumulator.data);
            ArrayUtils.xor_block(accumulator.data, 0, pData, pDataIndex, accumulator.data.length);
            pDataIndex += accumulator.data.length;
            len -= accumulator.data.length;
            residualPos = accumulator.data.length;
        }

        // Start a new partial block, if there is anything left.
        while (len != 0)
        {
            if (residualPos == accumulator.data.length)
            {
                sharedState.aesContext.encryptBlock(accumulator.data, accumulator.data);
                residualPos = 0;
            }

            accumulator.data[residualPos++] ^= pData[pDataIndex++];
            --len;
        }
    }

    /**
     * The final block is padded only if it is partial: 0x80 goes at residualPos, then K2 is XORed
     * in; a complete block takes K1 instead. An empty message has residualPos 0, so data[0] gets
     * 0x80 and K2 is used. The accumulator is changed here, so reset must be called before the
     * context is used again.
     */
    public void calculateMac(byte[] buffer) throws GeneralSecurityException
    {
        if (residualPos < accumulator.data.length)
        {
            accumulator.data[residualPos] ^= 0x80;
            ArrayUtils.xor_block(accumulator.data, sharedState.k2.data, accumulator.data.length);
        } else
        {
            ArrayUtils.xor_block(accumulator.data, sharedState.k1.data, accumulator.data.length);
        }

        sharedState.aesContext.encryptBlock(buffer, accumulator.data);
    }

    /**
     * Returns the context to the empty-message state; the SharedState and its subkeys are kept.
     */
    public void reset()
    {
        Arrays.fill(accumulator.data, (byte) 0);
        residualPos = 0;
    }

    public static SharedState createSharedState(Key key) throws GeneralSecurityException
    {
        return new SharedState(key.data, key.size());
    }

    public static class SharedState
    {
        /**
         * K1 is derived from the encrypted zero block and K2 is K1 doubled, so both are fixed once
         * the key is set.
         */
        public SharedState(byte[] key, int keySize) throws GeneralSecurityException
        {
            this.aesContext = new AesEncryptContext(new Key(key), keySize);

            k1 = createK1(aesContext);
            k2 = mul2Gf128(k1);
        }

        public AesEncryptContext getAesContext()
        {
            return aesContext;
        }

        public AesEncryptContext aesContext;
        public AesContext.SecureBlock k1;
        public AesContext.SecureBlock k2;

        /**
         * Doubles a 128-bit big-endian value: each byte is shifted left and takes the top bit of
         * the next byte. If the top bit of byte 0 was set, 0x87 is XORed into the last byte, for
         * example when data[0] is 0x80.
         */
        public AesContext.SecureBlock mul2Gf128(AesContext.SecureBlock k)
        {
            AesContext.SecureBlock res = new AesContext.SecureBlock();

            for (int i = 0; i < k.data.length - 1; i++)
            {
                res.data[i] = (byte) ((ArrayUtils.byteToInt(k.data[i]) << 1) | (ArrayUtils.byteToInt(k.data[i + 1]) >> 7));
            }

            final int[] s_tab = {0, 0x87};
            res.data[res.data.length - 1] = (byte) ((ArrayUtils.byteToInt(k.data[k.data.length - 1]) << 1) ^ s_tab[ArrayUtils.byteToInt(k.data[0]) >> 7]);

            return res;
        }

        /**
         * Encrypts an all-zero block and doubles the result to give K1.
         */
        public AesContext.SecureBlock createK1(AesEncryptContext crypt) throws GeneralSecurityException
        {
            AesContext.SecureBlock res = new AesContext.SecureBlock();
            Arrays.fill(res.data, (byte) 0);
            crypt.encryptBlock(res.data, res.data);
            return mul2Gf128(res);
        }
    }

    /**
     * Number of bytes XORed into the current accumulator block, from 0 to 16; a value of 16 means
     * a full block is waiting to be encrypted.
     */
    private int residualPos;
    private AesContext.SecureBlock accumulator = new AesContext.SecureBlock();
    public SharedState sharedState;
}
