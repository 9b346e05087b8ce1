/*
 * Checks the key-exchange records against encrypted keys built here with the JDK's RSA-OAEP and
 * AES-CTR and Bouncy Castle's CMAC. One 1024-bit RSA pair, made once before all tests, serves
 * every case: the public half encrypts the KEK, and a PrivateKey record holding the private half
 * is written with TextWriter, read back with TextReader, and passed to DecryptedKek and
 * KeyDecryptor to recover the KEK and then the key. Other cases cover a bad MAC, RSA sizes out of
 * range and a record read as the wrong type.
 */
package com.ralrito.ionport.keyExchange;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrito.ionport.I3CoreException;
import com.ralrito.ionport.SasfException;
import com.ralrito.ionport.crypto.impl.I3CryptoException;
import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.crypto.impl.RsaContext;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.impl.TextReader;
import com.ralrito.ionport.serialization.impl.TextWriter;
import com.ralrito.ionport.util.KeyUtils;

import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyExchangeTest
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final KeyIdentifier KEY_ID = new KeyIdentifier("device", UUID.randomUUID());
    private static Key privateKeyData = new Key();
    private static Key publicKeyData = new Key();

    @BeforeAll
    static void createKeyPair() throws Exception
    {
        new RsaContext().createKeyPair(1024, privateKeyData, publicKeyData);
    }

    @Test
    void unwrapsKeyThroughPrivateKeyRecord() throws Exception
    {
        // A nonzero nanosecond part checks that the record keeps it through the text round trip.
        DateWithNanoseconds created = new DateWithNanoseconds(1700000000123L, 123456789);
        TextWriter recordWriter = new TextWriter();
        new PrivateKey(KEY_ID, created, privateKeyData).write(recordWriter);
        PrivateKey record = PrivateKey.create(new TextReader(recordWriter.toString()));
        assertEquals(KEY_ID.getCategory(), record.getKeyIdentifier().getCategory());
        assertEquals(KEY_ID.getInstanceId(), record.getKeyIdentifier().getInstanceId());
        assertEquals(created, record.getCreated());
        assertArrayEquals(privateKeyData.data, record.getPrivateKey().data);

        // 45 bytes leaves a partial last AES block in both CTR and the MAC, while 32 is
        // block-aligned.
        for (int keyLength : new int[] {32, 45})
        {
            byte[] kek = random(32);
            byte[] plainKey = random(keyLength);
            String text = encryptedKeyText(UUID.randomUUID(), kek, plainKey, false);
            EncryptedKey encryptedKey = EncryptedKey.create(new TextReader(text));

            // decryptKek alone undoes the RSA layer; the next line runs the full path through
            // KeyDecryptor.
            assertArrayEquals(kek, DecryptedKek.decryptKek(record, encryptedKey.getEncryptedKek()).data);
            Key key = KeyDecryptor.create(record, encryptedKey.getEncryptedKek()).decryptKey(encryptedKey);
            assertArrayEquals(plainKey, key.data);
        }
    }

    @Test
    void rejectsBadMacKeyLengthAndRecordType() throws Exception
    {
        PrivateKey privateKey = new PrivateKey(KEY_ID, new DateWithNanoseconds(), privateKeyData);
        UUID kekId = UUID.randomUUID();
        // tamper flips one MAC bit while the RSA part stays intact, so create succeeds and only
        // decryptKey fails.
        EncryptedKey tampered = EncryptedKey.create(new TextReader(encryptedKeyText(kekId, random(32), random(40), true)));
        KeyDecryptor decryptor = KeyDecryptor.create(privateKey, tampered.getEncryptedKek());
        SasfException macError = assertThrows(SasfException.class, () -> decryptor.decryptKey(tampered));
        // The error is expected to name the KEK id; the message is shown if the check fails.
        assertTrue(macError.getMessage().contains(kekId.toString()), macError.getMessage());

        // RSA sizes just below 512 and just above 32768 bits are expected to be refused.
        assertThrows(I3CryptoException.class, () -> new RsaContext().createKeyPair(511, new Key(), new Key()));
        assertThrows(I3CryptoException.class, () -> new RsaContext().createKeyPair(32769, new Key(), new Key()));

        TextWriter publicWriter = new TextWriter();
        new PublicKey(KEY_ID, new DateWithNanoseconds(), publicKeyData).write(publicWriter);
        assertArrayEquals(publicKeyData.data, PublicKey.create(new TextReader(publicWriter.toString())).getPublicKey().data);
        // Each record type is expected to reject text written by the other.
        assertThrows(I3CoreException.class, () -> PrivateKey.create(new TextReader(publicWriter.toString())));
        TextWriter privateWriter = new TextWriter();
        privateKey.write(privateWriter);
        assertThrows(I3CoreException.class, () -> PublicKey.create(new TextReader(privateWriter.toString())));
    }

    /** Builds { {{K<kek id> <key id>} [kek ciphertext]} {[nonce] [ciphertext] [mac]} } with the JDK and Bouncy Castle. */
    private static String encryptedKeyText(UUID kekId, byte[] kek, byte[] plainKey, boolean tamper) throws Exception
    {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, new KeyUtils().getPublicKeyFromPublicKeyData(publicKeyData.data));
        byte[] kekCipherText = rsa.doFinal(kek);

        byte[] nonce = random(16);
        // n = CMAC(kek, 16 zero bytes || nonce); it serves as both the CTR starting counter and
        // part of the tag.
        byte[] n = cmac(kek, new byte[16], nonce);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(n));
        byte[] cipherText = ctr.doFinal(plainKey);
        byte[] tweak = new byte[16];
        // A tweak block ending in 2 keeps this CMAC distinct from the one over the nonce.
        tweak[15] = 0x02;
        byte[] mac = cmac(kek, tweak, cipherText);
        for (int i = 0; i < mac.length; i++)
        {
            // The tag is the CMAC over the ciphertext XOR n; no header term is mixed in.
            mac[i] ^= n[i];
        }
        if (tamper)
        {
            // Flipping one bit is enough to make the tag comparison fail.
            mac[0] ^= 1;
        }

        TextWriter writer = new TextWriter();
        writer.writeMarkerStart();
        writer.writeMarkerStart();
        writer.writeMarkerStart();
        writer.writeUUID(kekId);
        // The identifier of the private key that can open the KEK, written inside the same marker
        // as the KEK id.
        KEY_ID.write(writer);
        writer.writeMarkerEnd();
        writer.writeBinary(kekCipherText, kekCipherText.length);
        writer.writeMarkerEnd();
        writer.writeMarkerStart();
        writer.writeBinary(nonce, nonce.length);
        writer.writeBinary(cipherText, cipherText.length);
        writer.writeBinary(mac, mac.length);
        writer.writeMarkerEnd();
        writer.writeMarkerEnd();
        return writer.toString();
    }

    private static byte[] cmac(byte[] key, byte[] first, byte[] second)
    {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(first, 0, first.length);
        // Two updates MAC the concatenation first || second as one message.
        cmac.update(second, 0, second.length);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
