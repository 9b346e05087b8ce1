/*
 * Reads a message protected with EAX over AES-256 from a RandomAccessFile. The caller reads the
 * nonces first. It then calls initializeMessage, which chooses the data or trailer nonce and sets
 * up the counter-mode message state. Header bytes and ciphertext then go through the read methods,
 * which feed one shared authenticator, and readAndValidateMac finally compares the computed tag
 * with the 16 bytes that follow in the file.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.NotImplementedException;
import com.ralrito.ionport.SasfException;
import com.ralrito.ionport.crypto.CipherReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class CipherReaderImplEaxAes256 extends CipherReader
{
    /**
     * getName returns a constant, so it can be called in the error message before any field is
     * set.
     */
    public CipherReaderImplEaxAes256(RandomAccessFile rafile, Key key) throws GeneralSecurityException
    {
        if (key == null) {
            throw new SasfException("Cipher suite "+getName()+" requires a key");
        }
        _sourceStream = rafile;
        cipherContext = EaxAesContext.create(key);
        authenticator = new EaxAesContext.Authenticator(cipherContext);
    }

    /**
     * A single read call must return exactly size bytes; a short read, or -1 at the end of the
     * file, raises SasfException.
     */
    private void readFromSource(byte[] buffer, int offset, int size) throws IOException
    {
        if (_sourceStream.read(buffer, offset, size) != size) {
            throw new SasfException(String.format("EOS attempting to read %d bytes from source", size));
        }
    }

    @Override
    public void close() throws IOException
    {
        _sourceStream.close();
        // With the stream set to null, any later read throws NullPointerException.
        _sourceStream = null;
    }

    @Override
    public String getName()
    {
        return CipherSuiteImplEaxAes256.NAME;
    }

    @Override
    public int getBlockAlignment()
    {
        return CipherSuiteImplEaxAes256.BLOCK_ALIGNMENT;
    }

    @Override
    public int getMacTagSize()
    {
        return CipherSuiteImplEaxAes256.MAC_TAG_SIZE;
    }

    @Override
    public int getNonceSize()
    {
        return CipherSuiteImplEaxAes256.NONCE_SIZE;
    }

    @Override
    public void startHeader()
    {
        throw new NotImplementedException();
    }

    @Override
    public void startTrailer()
    {
        throw new NotImplementedException();
    }

    /**
     * The Message is rebuilt only when the chosen nonce differs by reference from the current one,
     * and the old Message is destroyed first; initialize(adjLen) runs on every call. If the chosen
     * nonce has not been read yet, the message state is left as it was.
     */
    @Override
    public void initializeMessage(boolean alignData, boolean alignTrailer, long adjLen) throws GeneralSecurityException
    {
        if (alignData) {
            authenticator.reset();
        }

        EaxAesContext.Nonce nonce = dataNonce;
        if (alignTrailer) {
            nonce = trailerNonce;
        }

        if (nonce != null) {
            if (nonce != currentNonce) {
                currentNonce = nonce;
                if (messageData != null) {
                    messageData.destroy();
                }
                messageData = new EaxAesContext.Message(nonce);
            }
            messageData.initialize(adjLen);
        }
    }

    @Override
    public void readAndValidateMac() throws IOException, GeneralSecurityException
    {
        // The tag is computed before the stored tag is read, so the stored tag bytes are never
        // authenticated; all 16 bytes must match.
        AesContext.Block tagCalc = authenticator.calculateTag(messageData);
        AesContext.Block tagStream = new AesContext.Block();
        readFromSource(tagStream.data, 0, tagStream.data.length);
        if (!Arrays.equals(tagCalc.data, tagStream.data)) {
            throw new SasfException("MAC validation error.");
        }
    }

    @Override
    public void readDataNonce() throws IOException, GeneralSecurityException
    {
        byte[] nonceData = new byte[getNonceSize()];
        readFromSource(nonceData, 0, nonceData.length);
        dataNonce = cipherContext.createNonce(nonceData);
    }

    @Override
    public void readTrailerNonce() throws IOException, GeneralSecurityException
    {
        byte[] nonceData = new byte[getNonceSize()];
        readFromSource(nonceData, 0, nonceData.length);
        trailerNonce = cipherContext.createNonce(nonceData);
    }

    /**
     * A null buffer means the bytes are read and authenticated in 8192-byte chunks, then
     * discarded; for example, 20000 bytes are read as 8192, 8192 and 3616.
     */
    @Override
    public void readAuthenticated(byte[] buffer, int offset, int length) throws IOException, GeneralSecurityException
    {
        int cnt;
        int available = length;
        if (buffer == null)
        {
            byte[] buf  = new byte[8192];
            while (available != 0)
            {
                cnt = Math.min(available, buf.length);
                readFromSource(buf, 0, cnt);
                authenticator.addHeader(buf, 0, cnt);
                available -= cnt;
            }
        } else {
            readFromSource(buffer, offset, available);
            authenticator.addHeader(buffer, offset, available);
        }
    }

    /**
     * The ciphertext is added to the authenticator before it is decrypted in place; the reverse
     * order would authenticate plaintext.
     */
    @Override
    public void readEncrypted(byte[] buffer, int offset, int adjLen) throws IOException, GeneralSecurityException
    {
        readFromSource(buffer, offset, adjLen);
        authenticator.addCipherText(buffer, offset, adjLen);
        messageData.crypt(buffer, offset, buffer, adjLen);
    }

    /**
     * Authenticates ciphertext without decrypting it, reading in 8192-byte chunks.
     */
    @Override
    public void readEncryptedAuthOnly(int len) throws IOException, GeneralSecurityException
    {
        byte[] buffer  = new byte[8192];
        int available = len;
        while (available != 0)
        {
            int n = Math.min(buffer.length, available);
            readFromSource(buffer, 0, n);
            authenticator.addCipherText(buffer, 0, n);
            available -= n;
        }
    }

    /**
     * Decrypts without authenticating, but the counter still advances, so later decryption stays
     * in step.
     */
    @Override
    public void readEncryptedNoAuth(byte[] buffer, int offset, int adjLen) throws IOException, GeneralSecurityException
    {
        readFromSource(buffer, offset, adjLen);
        messageData.crypt(buffer, offset, buffer, adjLen);
    }

    @Override
    public byte[] calculateMac()
    {
        return null;
    }

    private RandomAccessFile _sourceStream;
    private EaxAesContext cipherContext;
    private EaxAesContext.Nonce dataNonce;
    private EaxAesContext.Nonce trailerNonce;
    /**
     * The nonce for which messageData was built; it is compared by reference in initializeMessage.
     */
    private EaxAesContext.Nonce currentNonce;
    private EaxAesContext.Message messageData;
    /**
     * Collects header and ciphertext bytes across calls until it is reset in initializeMessage.
     */
    private EaxAesContext.Authenticator authenticator;
}
