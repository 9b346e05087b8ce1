/*
 * Checks PGPUtils and KeyUtils with one 2048-bit RSA pair made before all tests and turned from
 * DER data into JCA keys and then into PGP keys. Raw bytes and a Serializable object are encrypted
 * to the PGP public key, their metadata is read back without decrypting, and they are decrypted
 * with the PGP private key. Other cases expect a wrong target class, a changed byte and plain text
 * to be rejected, and DER forms to survive a round trip.
 */
package com.ralrito.ionport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.crypto.impl.RsaContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPUtilsTest
{
    /**
     * Serializable and holding a Joda DateTime, so object encryption is tested with more than
     * plain strings.
     */
    static class Record implements Serializable
    {
        String name;
        DateTime when;
    }

    private static final KeyUtils KEY_UTILS = new KeyUtils();
    private static final PGPUtils PGP = new PGPUtils();
    private static Key privateKeyData = new Key();
    private static Key publicKeyData = new Key();
    private static PGPPublicKey pgpPublicKey;
    private static PGPPrivateKey pgpPrivateKey;

    @BeforeAll
    static void createKeys() throws Exception
    {
        new RsaContext().createKeyPair(2048, privateKeyData, publicKeyData);
        PublicKey publicKey = KEY_UTILS.getPublicKeyFromPublicKeyData(publicKeyData.data);
        pgpPublicKey = KEY_UTILS.getPGPPublicKey(publicKey);
        // The PGP private key is built from both halves of the pair.
        pgpPrivateKey = KEY_UTILS.getPGPPrivateKey(publicKey, KEY_UTILS.getPrivateKeyFromPrivateKeyData(privateKeyData.data));
    }

    @Test
    void encryptsDataAndObjectsToProjectKeys() throws Exception
    {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("version", "2");
        byte[] message = "secret message".getBytes(StandardCharsets.UTF_8);
        byte[] armored = PGP.encrypt(pgpPublicKey, message, metadata);
        // Map equality shows that encrypt adds no metadata entries of its own to the caller's map.
        assertEquals(metadata, new PGPUtils().getMetadataFromPGPData(armored));
        assertArrayEquals(message, PGP.decrypt(pgpPrivateKey, armored));

        Record record = new Record();
        record.name = "clé";
        record.when = new DateTime(1765400000123L, DateTimeZone.forOffsetHours(2));
        // encryptObject adds the key id and class name entries alongside the caller's own.
        byte[] encryptedRecord = PGP.encryptObject("key-1", pgpPublicKey, record, metadata);
        HashMap<String, String> recordMetadata = PGP.getMetadataFromPGPData(encryptedRecord);
        assertEquals("key-1", recordMetadata.get(PGPUtils.KEY_ID_KEY));
        assertEquals(Record.class.getCanonicalName(), recordMetadata.get(PGPUtils.CLASS_NAME_KEY));
        assertEquals("2", recordMetadata.get("version"));
        Record decrypted = PGP.decryptObject(pgpPrivateKey, encryptedRecord, Record.class);
        assertEquals(record.name, decrypted.name);
        // Compares instants only, since Joda DateTime equality also compares zone and chronology.
        assertEquals(record.when.getMillis(), decrypted.when.getMillis());
    }

    @Test
    void rejectsWrongClassTamperedDataAndPlainText() throws Exception
    {
        // null metadata is accepted.
        byte[] encryptedRecord = PGP.encryptObject("key-1", pgpPublicKey, new Record(), null);
        // Decrypting into a class other than the one stored is expected to throw.
        assertThrows(PGPException.class, () -> PGP.decryptObject(pgpPrivateKey, encryptedRecord, String.class));

        // Removes the ASCII armor so one byte of the binary message can be changed, then armors it
        // again.
        byte[] binary = IOUtils.toByteArray(new ArmoredInputStream(new ByteArrayInputStream(
                PGP.encrypt(pgpPublicKey, "secret".getBytes(StandardCharsets.UTF_8), new HashMap<>()))));
        binary[binary.length - 1] ^= 1;
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(tampered))
        {
            armor.write(binary);
        }
        // A changed byte makes decrypt return null rather than throw.
        assertNull(PGP.decrypt(pgpPrivateKey, tampered.toByteArray()));

        // Text that is not PGP data yields null metadata.
        assertNull(PGP.getMetadataFromPGPData("just some plain text".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void convertsKeysBetweenDerAndJavaForms()
    {
        PublicKey publicKey = KEY_UTILS.getPublicKeyFromPublicKeyData(publicKeyData.data);
        // Converting DER data to a key and back must give the same bytes.
        assertArrayEquals(publicKeyData.data, KEY_UTILS.getDEREncodingFromPublicKey(publicKey));
        PrivateKey privateKey = KEY_UTILS.getPrivateKeyFromPrivateKeyData(privateKeyData.data);
        assertArrayEquals(privateKeyData.data, KEY_UTILS.getDEREncodingFromPrivateKey(privateKey));
        // The public key derived from private key data equals the one read from public key data.
        assertEquals(publicKey, KEY_UTILS.getPublicKeyFromPrivateKeyData(privateKeyData.data));
    }
}
