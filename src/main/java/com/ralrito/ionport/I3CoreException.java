/*
 * Unchecked exception that carries a message, so callers need not declare it.
 */
package com.ralrito.ionport;

public class I3CoreException extends RuntimeException
{
    public I3CoreException(String message)
    {
        super(message);
    }
}
