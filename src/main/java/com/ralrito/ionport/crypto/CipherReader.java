/*
 * Reading side of a cipher suite. An implementation reads nonces, authenticated header bytes and
 * encrypted data from its source, feeds them into a running MAC, and compares the MAC it computes
 * with the tag stored after the data.
 */
package com.ralrito.ionport.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class CipherReader extends CipherBase
{
    public abstract void startHeader();

    public abstract void startTrailer();

    /**
     * In the shown implementations, alignData resets the MAC state and alignTrailer selects the
     * trailer nonce instead of the data nonce; adjLen is handed to the per-message cipher state.
     */
    public abstract void initializeMessage(boolean alignData, boolean alignTrailer, long adjLen)
            throws GeneralSecurityException;

    public abstract void readAndValidateMac() throws IOException, GeneralSecurityException;

    public abstract void readDataNonce() throws IOException, GeneralSecurityException;

    public abstract void readTrailerNonce() throws IOException, GeneralSecurityException;

    public abstract void readAuthenticated(byte[] buffer, int offset, int length) throws IOException, GeneralSecurityException;

    public abstract void readEncrypted(byte[] input, int offset, int adjustedLength) throws IOException, GeneralSecurityException;

    public abstract void readEncryptedAuthOnly(int adjustedLength) throws IOException, GeneralSecurityException;

    public abstract void readEncryptedNoAuth(byte[] input, int offset, int adjustedLength) throws IOException, GeneralSecurityException;

    /**
     * Returns the MAC of the bytes fed so far without reading a stored tag.
     */
    public abstract byte[] calculateMac();
}
