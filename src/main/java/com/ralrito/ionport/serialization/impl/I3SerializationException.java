package com.ralrito.ionport.serialization.impl;

/**
 * Generic I3 serialization exception class. Useful to wrap and handle specific serialization errors that should
 * be general.
 *
 */
public class I3SerializationException extends RuntimeException {

	/**
	 * Constructor
	 *
	 * @param message the contained message
	 */
    public I3SerializationException(String message)
	{
		// Unchecked, so methods can throw it without declaring it.
		super(message);
	}

}
