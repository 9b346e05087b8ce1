/*
 * Buffers every update in memory and hashes all buffered bytes with MD5 only in calculateDigest.
 * reset must run first, as the stream is created only there. calculateDigest doesn't clear the
 * buffer, so a later call hashes the earlier bytes again plus any new ones.
 */
package com.ralrito.ionport.crypto.impl;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Context
{
    private MessageDigest _messageDigest;

    private ByteArrayOutputStream _stream;

    public Md5Context()
    {
        try
        {
            _messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            assert (false);
        }
    }

    public Md5ContextDigest calculateDigest()
    {
        Md5ContextDigest digest = new Md5ContextDigest();

        digest.data = _messageDigest.digest(_stream.toByteArray());

        return digest;
    }

    public void reset()
    {
        _stream = new ByteArrayOutputStream();
    }

    public void update(byte[] buffer, int offset, int size)
    {
        _stream.write(buffer, offset, size);
    }
}
