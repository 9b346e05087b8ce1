/*
 * Turns a private key and a wrapped KEK into a decryptor, then opens EncryptedKey records sealed
 * under that KEK. create RSA-decrypts the KEK and builds a KeyCryptContext from it. decryptKey
 * runs a fresh Cryptor for each record, decrypts the ciphertext, recomputes the MAC and returns
 * the key only when it matches the stored MAC.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.SasfException;
import com.ralrito.ionport.crypto.impl.AesCmacContext;
import com.ralrito.ionport.crypto.impl.Key;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class KeyDecryptor
{
    private KekIdentifier kekIdentifier;
    private KeyCryptContext cryptContext;

    public static KeyDecryptor create(PrivateKey privateKey, EncryptedKek encryptedKek) throws Exception
    {
        // Wraps the decrypted KEK bytes in a new Key for the crypto context.
        Key kek = new Key(DecryptedKek.decryptKek(privateKey, encryptedKek).data);
        return new KeyDecryptor(encryptedKek.getIdentifier(), kek);
    }

    public KeyDecryptor(KekIdentifier kekIdentifier, Key kek) throws GeneralSecurityException
    {
        this.kekIdentifier = kekIdentifier;
        cryptContext = new KeyCryptContext(kek);
    }

    public Key decryptKey(EncryptedKey encryptedKey) throws GeneralSecurityException
    {
        // Each call makes a new Cryptor, which re-initializes the shared context with this
        // record's nonce.
        KeyCryptContext.Cryptor cipher = cryptContext.createCryptor(cryptContext, encryptedKey.getNonce().data, encryptedKey.getNonce().size());
        // The output buffer is as long as the ciphertext because counter mode keeps the length
        // unchanged.
        Key key = new Key(new byte[encryptedKey.getCipherText().size()]);
        cipher.decrypt(key.data, encryptedKey.getCipherText().data, key.size());
        byte[] mac = AesCmacContext.createDigest();
        cipher.calculateMac(mac);

        // A mismatch in length or in any byte throws SasfException naming the KEK's instance id
        // and public key, so the decrypted bytes are never returned.
        if (encryptedKey.getMac().data.length != mac.length || !Arrays.equals(encryptedKey.getMac().data, mac))
            throw new SasfException(String.format("Key decryption failed (message authentication failure).  KekId=[%s] ('%s':%s)", kekIdentifier.instanceId, kekIdentifier.publicKeyId.getCategory(), kekIdentifier.publicKeyId.getInstanceId() ));

        return key;
    }

}
