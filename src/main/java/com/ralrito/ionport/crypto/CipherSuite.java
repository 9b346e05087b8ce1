/*
 * Factory for one named cipher suite: it reports the suite's name and key size and builds a reader
 * or writer bound to a RandomAccessFile and a key.
 */
package com.ralrito.ionport.crypto;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.crypto.impl.RandomProvider;

import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

public abstract class CipherSuite
{
    public abstract String getName();

    public abstract int getKeySizeInBits();

    public abstract CipherWriter createWriter(RandomAccessFile targetStream,
                                              RandomProvider randomProvider, Key key);

    public abstract CipherReader createReader(RandomAccessFile source, Key key)
            throws GeneralSecurityException;
}
