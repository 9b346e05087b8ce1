/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralrito.ionport.crypto.impl;

public class RandomProvider
{
}
