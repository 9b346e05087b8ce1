package com.ralrito.ionport.crypto.impl;

/**
 * Exception type raised for errors during cryptography tasks.
 */
public class I3CryptoException extends RuntimeException
{
	/**
	 * Unchecked, so callers are not forced to declare or catch it.
	 */
	public I3CryptoException(String s)
	{
		super(s);
	}
}
