/*
 * Unchecked exception without a message, thrown by reader steps that have no body.
 */
package com.ralrito.ionport;

public class NotImplementedException extends RuntimeException
{
}
