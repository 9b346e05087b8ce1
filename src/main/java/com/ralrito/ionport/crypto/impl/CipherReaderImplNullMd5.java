/*
 * Reader for the NULL_MD5 suite: the data is stored unencrypted and protected only by an MD5
 * digest over the bytes fed through the reader. The read methods copy bytes from the file and add
 * them to one running MD5 context. initializeMessage resets that context when alignData is set,
 * and readAndValidateMac compares the digest with the 16-byte tag that comes next in the file. The
 * nonce, header and trailer steps have nothing to do.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.SasfException;
import com.ralrito.ionport.crypto.CipherReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CipherReaderImplNullMd5 extends CipherReader {
    /**
     * A key is refused because this suite has no key.
     */
    public CipherReaderImplNullMd5(RandomAccessFile rafile, Key key)
    {
        if (key != null) {
            throw new SasfException("Cipher suite "+getName()+" does does not have a key");
        }
        _sourceStream = rafile;
    }

    /**
     * A single read call must return exactly size bytes, or SasfException is raised.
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
        return CipherSuiteImplNullMd5.NAME;
    }

    @Override
    public int getBlockAlignment()
    {
        return CipherSuiteImplNullMd5.BLOCK_ALIGNMENT;
    }

    @Override
    public int getMacTagSize()
    {
        return CipherSuiteImplNullMd5.MAC_TAG_SIZE;
    }

    @Override
    public int getNonceSize()
    {
        return CipherSuiteImplNullMd5.NONCE_SIZE;
    }

    @Override
    public void startHeader()
    {
    }

    @Override
    public void startTrailer()
    {
    }

    @Override
    public void initializeMessage(boolean alignData, boolean alignTrailer, long adjLen)
    {
        // Only alignData matters here; alignTrailer and adjLen are ignored.
        if (alignData) {
            _md5Context.reset();
        }
    }

    @Override
    public void readAndValidateMac() throws IOException
    {
        // The digest is taken before the stored tag is read, so the tag bytes themselves are not
        // hashed.
        Md5ContextDigest tag = _md5Context.calculateDigest();

        Md5ContextDigest streamTag = new Md5ContextDigest();
        readFromSource(streamTag.data, 0, streamTag.data.length);
        if (!Arrays.equals(tag.data, streamTag.data)) {
            throw new SasfException("MAC validation error.");
        }
    }

    @Override
    public void readDataNonce()
    {
    }

    @Override
    public void readTrailerNonce()
    {
    }

    /**
     * A null dest means the bytes are read in 8192-byte chunks and only hashed.
     */
    @Override
    public void readAuthenticated(byte[] dest, int offset, int length) throws IOException
    {
        int cnt;
        int available = length;
        if (dest == null)
        {
            byte[] buffer  = new byte[8192];
            while (available > 0)
            {
                cnt = Math.min(available, buffer.length);
                readFromSource(buffer, 0, cnt);
                _md5Context.update(buffer, 0, cnt);
                available -= cnt;
            }
        } else {
            readFromSource(dest, offset, available);
            _md5Context.update(dest, offset, available);
        }
    }

    /**
     * No decryption takes place: the bytes are returned as stored and added to the digest.
     */
    @Override
    public void readEncrypted(byte[] buffer, int offset, int adjLen) throws IOException
    {
        readFromSource(buffer, offset, adjLen);
        _md5Context.update(buffer, offset, adjLen);
    }

    @Override
    public void readEncryptedAuthOnly(int len) throws IOException
    {
        byte[] buffer  = new byte[8192];
        int available = len;
        while (available != 0)
        {
            int n = Math.min(buffer.length, available);
            readFromSource(buffer, 0, n);
            _md5Context.update(buffer, 0, n);
            available -= n;
        }
    }

    /**
     * The bytes are copied as stored and are not hashed.
     */
    @Override
    public void readEncryptedNoAuth(byte[] dest, int offset, int adjLen) throws IOException
    {
        readFromSource(dest, offset, adjLen);
    }

    /**
     * Returns the digest so far without reading or comparing a stored tag.
     */
    @Override
    public byte[] calculateMac()
    {
        Md5ContextDigest tag = _md5Context.calculateDigest();
        return tag.data;
    }

    private RandomAccessFile _sourceStream;
    private Md5Context _md5Context = new Md5Context();
}
