/*
 * Holds one 16-byte MD5 result; calculateDigest replaces the preset array.
 */
package com.ralrito.ionport.crypto.impl;

public class Md5ContextDigest
{
    public final static int Size = 16;

    public byte[] data = new byte[Size];
}
