/*
 * Describes the keyless NULL_MD5 suite. create returns an instance only for the exact name
 * NULL_MD5 and null otherwise. createReader builds a reader that checks an MD5 digest instead of
 * decrypting.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.crypto.CipherReader;
import com.ralrito.ionport.crypto.CipherSuite;
import com.ralrito.ionport.crypto.CipherWriter;

import java.io.RandomAccessFile;

public class CipherSuiteImplNullMd5 extends CipherSuite
{
    public static final String NAME = "NULL_MD5";
    /**
     * A key size and nonce size of zero match a reader that refuses keys and reads no nonce bytes.
     */
    public static final int KEY_SIZE_BITS = 0;
    public static final int BLOCK_ALIGNMENT = 8;
    /**
     * A 16-byte tag, the length of an MD5 digest.
     */
    public static final int MAC_TAG_SIZE = 16;
    public static final int NONCE_SIZE = 0;

    public CipherSuiteImplNullMd5()
    {
    }

    public static CipherSuite create(String name)
    {
        if (NAME.equals(name))
        {
            return new CipherSuiteImplNullMd5();
        }

        return null;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public int getKeySizeInBits()
    {
        return KEY_SIZE_BITS;
    }

    @Override
    public CipherWriter createWriter(RandomAccessFile targetStream,
                                                   RandomProvider randomProvider, Key key)
    {
        return null;
    }

    @Override
    public CipherReader createReader(RandomAccessFile source, Key key)
    {
        return new CipherReaderImplNullMd5(source, key);
    }
}
