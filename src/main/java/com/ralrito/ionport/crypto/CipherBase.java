/*
 * Common contract of cipher readers and writers: the suite name, the block alignment, the tag and
 * nonce sizes, and closing the stream.
 */
package com.ralrito.ionport.crypto;

import java.io.IOException;

public abstract class CipherBase
{
    public abstract String getName();

    public abstract int getBlockAlignment();

    public abstract int getMacTagSize();

    public abstract int getNonceSize();

    public abstract void close() throws IOException;
}
