/*
 * Unchecked exception with a message, raised by the readers on key, short-read, key-size and MAC
 * failures.
 */
package com.ralrito.ionport;

@SuppressWarnings("serial")
public class SasfException extends RuntimeException
{
    public SasfException(String message)
    {
        super(message);
    }

}
