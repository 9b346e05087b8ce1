package com.ralrito.ionport.crypto.impl;

import java.util.Arrays;

/**
 * Key material: a byte buffer that can be wiped once it is no longer needed.
 */
public class Key
{
    public byte[] data;

    public Key()
    {
    }

    public Key(byte[] data)
    {
        this.data = Arrays.copyOf(data, data.length);
    }

    public int size()
    {
        return data.length;
    }

    public void destroy()
    {
        Arrays.fill(data, (byte) 0);
    }
}
