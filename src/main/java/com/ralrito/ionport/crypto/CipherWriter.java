/*
 * Writing side of a cipher suite; it adds no members to CipherBase.
 */
package com.ralrito.ionport.crypto;

public abstract class CipherWriter extends CipherBase
{
}
