/*
 * Decrypts and authenticates a small payload with AES in counter mode plus AES-CMAC, both built
 * from one shared state derived from the KEK. A Cryptor is obtained for each message through
 * createCryptor. Its setup runs init, which MACs a zero tweak block and the nonce, uses that MAC
 * as the CTR counter, keeps it as a mask, and then restarts the MAC for the ciphertext. Decryption
 * feeds the ciphertext to the MAC before CTR, and calculateMac XORs the final MAC with the mask.
 * Cryptor reads and writes the enclosing context's fields, so one context serves one message at a
 * time.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.crypto.impl.AesCmacContext;
import com.ralrito.ionport.crypto.impl.AesContext;
import com.ralrito.ionport.crypto.impl.AesCtrContext;
import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.util.ArrayUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class KeyCryptContext
{
    /**
     * Stays null until createCryptor assigns it, so init and the outer decrypt need that call to
     * run first.
     */
    private AesCmacContext cmacContext;
    private AesCtrContext ctrContext;
    /**
     * Holds the nonce MAC, which seeds the CTR counter and later masks the ciphertext MAC.
     */
    private AesContext.SecureBlock macInit = new AesContext.SecureBlock();
    /**
     * Built once from the KEK and reused by every Cryptor this context creates.
     */
    private AesCmacContext.SharedState sharedState;

    public KeyCryptContext(Key kek) throws GeneralSecurityException
    {
        sharedState = AesCmacContext.createSharedState(kek);
    }

    public void init(byte[] nonceData, int nonceSize) throws GeneralSecurityException
    {
        // The MAC over a zero tweak block and the nonce becomes the CTR counter and the MAC mask
        byte[] tweak = new byte[AesContext.BLOCK_SIZE];
        Arrays.fill(tweak, (byte)0);
        cmacContext.update(tweak, tweak.length);

        cmacContext.update(nonceData, nonceSize);
        cmacContext.calculateMac(macInit.data);

        // The counter is seeded with the nonce MAC, so different nonces give different keystreams.
        ctrContext.resetCounter(macInit.data);

        // Restart the MAC with a tweak ending in 0x02 for the ciphertext
        tweak[tweak.length - 1] = 0x02;
        cmacContext.reset();
        cmacContext.update(tweak, tweak.length);
    }

    public void decrypt(byte[] dest, byte[] src, int len) throws GeneralSecurityException
    {
        // The MAC is taken over the ciphertext before it is decrypted, in the same order that
        // Cryptor.decrypt uses.
        cmacContext.update(src, len);
        ctrContext.crypt(dest, 0, src, len);
    }

    public Cryptor createCryptor(KeyCryptContext context, byte[] nonceData, int nonceSize) throws GeneralSecurityException
    {
        // Replaces this context's CMAC and CTR state, so a newer Cryptor takes over the state that
        // an earlier one was using.
        cmacContext = new AesCmacContext(context.sharedState);
        ctrContext = new AesCtrContext(context.sharedState.getAesContext());

        return new Cryptor(context, nonceData, nonceSize);
    }

    public class Cryptor
    {
        public Cryptor(KeyCryptContext context, byte[] nonceData, int nonceSize) throws GeneralSecurityException
        {
            cmacContext = context.cmacContext;
            ctrContext = new AesCtrContext(cmacContext.sharedState.aesContext);
            init(nonceData, nonceSize);
        }

        public void calculateMac(byte[] mac) throws GeneralSecurityException
        {
            cmacContext.calculateMac(mac);
            // The tag is the ciphertext MAC XOR the nonce MAC, so both the nonce and the
            // ciphertext must match for the tags to agree.
            ArrayUtils.xor_block(mac, macInit.data, mac.length);
        }

        public void decrypt(byte[] dest, byte[] src, int len) throws GeneralSecurityException
        {
            cmacContext.update(src, len);
            ctrContext.crypt(dest, 0, src, len);
        }
    }
}
