/*
 * Implements AES counter mode. A 16-byte counter is encrypted to make keystream, which is XORed
 * with the data, and the counter is then incremented as a big-endian number. Keystream bytes left
 * over from one crypt call are used first by the next call, so a message split into calls of any
 * length gives the same output as a single call. resetCounter loads a new starting counter from a
 * nonce and drops any leftover keystream.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.util.ArrayUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class AesCtrContext
{
    private AesEncryptContext aesContext;
    /**
     * The starting counter loaded from the nonce; counter is a separate copy that advances.
     */
    private AesContext.SecureBlock counterStart = new AesContext.SecureBlock();
    private AesContext.SecureBlock counter = new AesContext.SecureBlock();
    private AesContext.SecureBlock keystreamBuffer = new AesContext.SecureBlock();
    /**
     * Index of the next unused byte in keystreamBuffer; a value of 16 means none are left, which
     * forces a refill.
     */
    private int residualPos;

    public AesCtrContext(AesEncryptContext aesContext)
    {
        this.aesContext = aesContext;
        residualPos = keystreamBuffer.data.length;
        Arrays.fill(counterStart.data, (byte) 0);
        // A copy is taken, so advancing counter leaves counterStart unchanged.
        counter.data = Arrays.copyOf(counterStart.data, counterStart.data.length);
    }

    public void destroy()
    {
        if (counterStart != null)
        {
            counterStart.destroy();
        }
        if (counter != null)
        {
            counter.destroy();
        }
        if (keystreamBuffer != null)
        {
            keystreamBuffer.destroy();
        }
    }

    /**
     * A nonce longer than 16 bytes contributes only its first 16 bytes; a shorter nonce is padded
     * with zeros.
     */
    public AesCtrContext(AesEncryptContext aesContext, EaxAesContext.Nonce nonce, int nonceSize)
    {
        this.aesContext = aesContext;
        residualPos = keystreamBuffer.data.length;
        resetCounter(nonce.data, nonceSize);
    }

    /**
     * src and dest are both indexed from offset. Example with residualPos 10 and len 30: six
     * leftover keystream bytes are used (len 24), one full block is done (len 8), then a refill
     * covers the last 8 bytes and leaves residualPos at 8.
     */
    public void crypt(byte[] dest, int offset, byte[] src, int len)
            throws GeneralSecurityException
    {
        int destIndex = offset;
        int srcIndex = offset;

        // Complete the current partial block
        while (residualPos < keystreamBuffer.data.length)
        {
            if (len == 0)
            {
                return;
            }
            dest[destIndex] = (byte) (ArrayUtils.byteToInt(src[srcIndex]) ^ ArrayUtils.byteToInt(keystreamBuffer.data[residualPos]));
            ++destIndex;
            ++srcIndex;
            --len;
            ++residualPos;
        }

        // and process any full blocks.
        if (len >= keystreamBuffer.data.length)
        {
            do
            {
                refillKeystreamBuffer();
                ArrayUtils.xor_block(dest, destIndex, src, srcIndex, keystreamBuffer.data, 0,
                        keystreamBuffer.data.length);
                len -= keystreamBuffer.data.length;
                srcIndex += keystreamBuffer.data.length;
                destIndex += keystreamBuffer.data.length;
            } while (len >= keystreamBuffer.data.length);

            // The last refilled block was used up completely, so the next call must refill.
            residualPos = keystreamBuffer.data.length;
        }

        // Start a new partial block, if there is anything left.
        if (len != 0)
        {
            refillKeystreamBuffer();
            // refillKeystreamBuffer always sets residualPos to 0.
            assert residualPos == 0;

            ArrayUtils.xor_block(dest, destIndex, src, srcIndex, keystreamBuffer.data, 0, len);
            residualPos = len;
        }
    }

    /**
     * Same three phases as the offset variant, but the data is changed in place starting at index
     * 0.
     */
    public void crypt(byte[] srcDest, int len) throws GeneralSecurityException
    {
        int srcDestIndex = 0;

        // Complete the current partial block
        while (residualPos < keystreamBuffer.data.length)
        {
            if (len == 0)
            {
                return;
            }
            srcDest[srcDestIndex] = (byte) (ArrayUtils.byteToInt(srcDest[srcDestIndex])
                    ^ ArrayUtils.byteToInt(keystreamBuffer.data[residualPos]));
            ++srcDestIndex;
            --len;
            ++residualPos;
        }

        // and process any full blocks.
        if (len >= keystreamBuffer.data.length)
        {
            do
            {
                refillKeystreamBuffer();
                ArrayUtils.xor_block(srcDest, srcDestIndex, keystreamBuffer.data, 0,
                        keystreamBuffer.data.length);
                len -= keystreamBuffer.data.length;
                srcDestIndex += keystreamBuffer.data.length;
            } while (len >= keystreamBuffer.data.length);

            residualPos = keystreamBuffer.data.length;
        }

        // Start a new partial block, if there is anything left.
        if (len != 0)
        {
            refillKeystreamBuffer();
            assert residualPos == 0;

            ArrayUtils.xor_block(srcDest, srcDestIndex, keystreamBuffer.data, 0, len);
            residualPos = len;
        }
    }

    public void resetCounter(byte[] buf)
    {
        resetCounter(buf, buf.length);
    }

    void resetCounter(byte[] buff, int size)
    {
        if (size >= counterStart.data.length)
        {
            System.arraycopy(buff, 0, counterStart.data, 0, counterStart.data.length);
        } else
        {
            System.arraycopy(buff, 0, counterStart.data, 0, size);
            Arrays.fill(counterStart.data, size, counterStart.data.length, (byte) 0);
        }

        counter.data = Arrays.copyOf(counterStart.data, counterStart.data.length);
        // Drops leftover keystream so that the next byte comes from the new counter.
        residualPos = keystreamBuffer.data.length;
    }

    /**
     * Encrypts the counter, then adds one starting at the last byte. A byte that wraps to 0
     * carries into the byte before it, so a counter ending 00 FF becomes 01 00. A counter of all
     * FF bytes wraps to all zeros.
     */
    private void refillKeystreamBuffer() throws GeneralSecurityException
    {
        aesContext.encryptBlock(keystreamBuffer.data, counter.data);
        residualPos = 0;

        for (int i = counter.data.length - 1; i >= 0; i--)
        {
            if (++counter.data[i] != 0)
            {
                break;
            }
        }
    }
}
