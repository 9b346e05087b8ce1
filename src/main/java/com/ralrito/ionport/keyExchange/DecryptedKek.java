/*
 * Recovers a key-encryption key by RSA-decrypting the wrapped bytes of an EncryptedKek with a
 * private key, using OAEP padding.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.crypto.impl.RsaContext;
import com.ralrito.ionport.crypto.impl.RsaPrivateContext;

public class DecryptedKek
{
    public static Key decryptKek(PrivateKey privateKey, EncryptedKek encryptedKek) throws Exception
    {
        RsaPrivateContext rsaContext = new RsaPrivateContext(privateKey.getPrivateKey());
        Key kek = new Key();
        // decrypt fills the fresh, empty kek in place instead of returning bytes, and it is given
        // the whole ciphertext buffer together with its size.
        rsaContext.decrypt(encryptedKek.getCipherText().data, encryptedKek.getCipherText().size(), kek, RsaContext.EPadding.ePadding_PKCS1_OAEP);
        return kek;
    }
}
