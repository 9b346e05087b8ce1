/*
 * Describes EAX over AES-256 and its fixed sizes. create returns an instance only for the exact
 * name EAX_AES256; any other name, including null, yields null. createReader builds an EAX reader
 * over the given file.
 */
package com.ralrito.ionport.crypto.impl;

import com.ralrito.ionport.crypto.CipherReader;
import com.ralrito.ionport.crypto.CipherSuite;
import com.ralrito.ionport.crypto.CipherWriter;

import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

public class CipherSuiteImplEaxAes256 extends CipherSuite
{
    public static final String NAME = "EAX_AES256";
    public static final int KEY_SIZE_BITS = 256;
    /**
     * These are byte counts; the reader reads NONCE_SIZE bytes for each nonce and compares
     * MAC_TAG_SIZE bytes of tag.
     */
    public static final int BLOCK_ALIGNMENT = 16;
    public static final int MAC_TAG_SIZE = 16;
    public static final int NONCE_SIZE = 32;

    public static CipherSuite create(String name)
    {
        if (NAME.equals(name))
        {
            return new CipherSuiteImplEaxAes256();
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

    /**
     * The reader raises SasfException if key is null.
     */
    @Override
    public CipherReader createReader(RandomAccessFile source, Key key)
            throws GeneralSecurityException
    {
        return new CipherReaderImplEaxAes256(source, key);
    }
}
