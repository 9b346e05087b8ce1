/*
 * Checks the NULL_MD5 and EAX_AES256 cipher suite readers against files built here with the JDK's
 * MD5 and Bouncy Castle's EAX, so each reader is compared with an independent implementation
 * rather than with its own writer. Each file holds two messages, and readAndCheck drives a reader
 * in the order it needs: for EAX the stream nonce first, then for each message initializeMessage,
 * readAuthenticated, readEncrypted and readAndValidateMac. The tamper tests flip one bit of a
 * built file and expect a MAC error. A separate test checks how AesCtrContext treats a counter
 * shorter than a block.
 */
package com.ralrito.ionport.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrito.ionport.SasfException;
import com.ralrito.ionport.crypto.impl.AesCtrContext;
import com.ralrito.ionport.crypto.impl.AesEncryptContext;
import com.ralrito.ionport.crypto.impl.CipherSuiteImplEaxAes256;
import com.ralrito.ionport.crypto.impl.CipherSuiteImplNullMd5;
import com.ralrito.ionport.crypto.impl.Key;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherSuiteReaderTest
{
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Sequence number of the first message; the second uses SEQUENCE + 1, and eaxFile and
     * readAndCheck must use the same values or every EAX tag check fails.
     */
    private static final long SEQUENCE = 41;

    @TempDir
    Path dir;

    /**
     * A 32-byte key selects AES-256; the NULL_MD5 reader gets it only in the wrong-key case.
     */
    private final byte[] key = random(32);
    /**
     * negativeCounterNonce rewrites bytes 24 to 31 of this array before the EAX file is written.
     */
    private final byte[] streamNonce = random(32);
    /**
     * Lengths that are not multiples of 16 make the reader handle partial AES blocks.
     */
    private final byte[][] headers = {random(21), random(9)};
    private final byte[][] data = {random(37), random(50)};

    @Test
    void nullMd5ReadsAndVerifiesMessages() throws Exception
    {
        CipherSuite suite = CipherSuiteImplNullMd5.create("NULL_MD5");
        readAndCheck(suite.createReader(file(nullMd5File(-1)), null), false);
    }

    @Test
    void eaxAes256ReadsAndVerifiesMessages() throws Exception
    {
        CipherSuite suite = CipherSuiteImplEaxAes256.create("EAX_AES256");
        readAndCheck(suite.createReader(file(eaxFile(-1)), new Key(key)), true);
    }

    @Test
    void rejectsTamperedDataAndWrongKeys() throws Exception
    {
        // Index 24 of the file is the fourth data byte of the first message, just past its 21-byte
        // header; the EAX file adds 32 to it for the stream nonce in front.
        int flip = headers[0].length + 3;
        CipherReader md5Reader = CipherSuiteImplNullMd5.create("NULL_MD5").createReader(file(nullMd5File(flip)), null);
        // The flipped bit is caught at the first readAndValidateMac, so the second message is
        // never read.
        assertEquals("MAC validation error.", assertThrows(SasfException.class, () -> readAndCheck(md5Reader, false)).getMessage());
        CipherReader eaxReader = CipherSuiteImplEaxAes256.create("EAX_AES256").createReader(file(eaxFile(32 + flip)), new Key(key));
        assertEquals("MAC validation error.", assertThrows(SasfException.class, () -> readAndCheck(eaxReader, true)).getMessage());

        // The test expects createReader to throw when NULL_MD5 is given a key or EAX_AES256 is
        // given none; both files are empty.
        assertThrows(SasfException.class, () -> CipherSuiteImplNullMd5.create("NULL_MD5").createReader(file(new byte[0]), new Key(key)));
        assertThrows(SasfException.class, () -> CipherSuiteImplEaxAes256.create("EAX_AES256").createReader(file(new byte[0]), null));
        // Each create method returns null for the other suite's name instead of throwing.
        assertNull(CipherSuiteImplNullMd5.create("EAX_AES256"));
        assertNull(CipherSuiteImplEaxAes256.create("NULL_MD5"));
    }

    @Test
    void ctrCounterResetWithShortBufferZeroesTheRestOfTheBlock() throws Exception
    {
        AesCtrContext ctr = new AesCtrContext(new AesEncryptContext(new Key(key), key.length));
        byte[] full = new byte[16];
        Arrays.fill(full, (byte) 0xFF);
        // Filling the counter with 0xFF first shows whether a later, shorter reset leaves stale
        // bytes behind.
        ctr.resetCounter(full);
        byte[] shortCounter = random(8);
        // The expected counter is these 8 bytes followed by 8 zero bytes, which Arrays.copyOf
        // builds for the check below.
        ctr.resetCounter(shortCounter);
        byte[] keystream = new byte[16];
        // The buffer is all zeros, so XORing in the keystream leaves the raw first keystream
        // block, which must equal one AES encryption of the counter.
        ctr.crypt(keystream, keystream.length);

        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(aes.doFinal(Arrays.copyOf(shortCounter, 16)), keystream);
    }

    /** Reads the first message into buffers at nonzero offsets, the second with its header skipped. */
    private void readAndCheck(CipherReader reader, boolean eax) throws Exception
    {
        if (eax)
        {
            // EAX files start with the 32-byte stream nonce, which must be read before any message
            // is initialized.
            reader.readDataNonce();
        }
        reader.initializeMessage(true, false, SEQUENCE);
        byte[] header = new byte[7 + headers[0].length];
        // Offsets 7 and 5 check that the reader writes at the given offset and not at index 0.
        reader.readAuthenticated(header, 7, headers[0].length);
        byte[] plain = new byte[5 + data[0].length];
        reader.readEncrypted(plain, 5, data[0].length);
        reader.readAndValidateMac();
        assertArrayEquals(headers[0], Arrays.copyOfRange(header, 7, header.length));
        assertArrayEquals(data[0], Arrays.copyOfRange(plain, 5, plain.length));

        reader.initializeMessage(true, false, SEQUENCE + 1);
        // The header is covered by the MAC in both file formats, so even with a null buffer the
        // reader must still consume and authenticate it for readAndValidateMac to pass.
        reader.readAuthenticated(null, 3, headers[1].length);
        plain = new byte[data[1].length];
        reader.readEncrypted(plain, 0, plain.length);
        reader.readAndValidateMac();
        assertArrayEquals(data[1], plain);
        reader.close();
    }

    /** Each message: header, data, MD5(header || data); flipIndex >= 0 flips a bit of the file. */
    private byte[] nullMd5File(int flipIndex) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++)
        {
            // A fresh digest for each message, since each MAC covers only that message's header
            // and data.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(headers[i]);
            md5.update(data[i]);
            out.write(headers[i]);
            out.write(data[i]);
            out.write(md5.digest());
        }
        // Flipping after the digests are computed makes the stored MAC disagree with the content.
        return flip(out.toByteArray(), flipIndex);
    }

    /** Stream nonce, then each message: header, EAX ciphertext and tag under the nonce with the sequence number XORed in. */
    private byte[] eaxFile(int flipIndex) throws Exception
    {
        // Must run before streamNonce is written out; its result depends only on the key and nonce
        // bytes 0 to 15, which it never changes, so calling it for each file gives the same bytes.
        negativeCounterNonce();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(streamNonce);
        for (int i = 0; i < 2; i++)
        {
            // The per-message nonce has the sequence number, big-endian, XORed into its last 8
            // bytes; for 41 only byte 31 changes, by 0x29.
            byte[] messageNonce = streamNonce.clone();
            long sequence = SEQUENCE + i;
            for (int b = 0; b < 8; b++)
            {
                messageNonce[31 - b] ^= (byte) (sequence >>> (8 * b));
            }
            EAXBlockCipher eax = new EAXBlockCipher(AESEngine.newInstance());
            // A 128-bit tag with the header as associated data, so the header is authenticated but
            // stored in the clear.
            eax.init(true, new AEADParameters(new KeyParameter(key), 128, messageNonce, headers[i]));
            // Data length plus the 16-byte tag.
            byte[] sealed = new byte[eax.getOutputSize(data[i].length)];
            int length = eax.processBytes(data[i], 0, data[i].length, sealed, 0);
            eax.doFinal(sealed, length);
            out.write(headers[i]);
            out.write(sealed);
        }
        return flip(out.toByteArray(), flipIndex);
    }

    /**
     * Sets the nonce's last 8 bytes so that the low 64 bits of its OMAC before the last encryption
     * (E(E(0) ^ nonce[0..16]) ^ nonce[16..32] ^ 2E(0)) are 0xFF..FF00: negative, and short in two's complement.
     */
    private void negativeCounterNonce() throws Exception
    {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // E(0), the value that OMAC's subkeys are derived from.
        byte[] encryptedZero = aes.doFinal(new byte[16]);
        byte[] x = encryptedZero.clone();
        for (int i = 0; i < 16; i++)
        {
            x[i] ^= streamNonce[i];
        }
        // x depends only on nonce bytes 0 to 15, so changing the last 8 bytes below does not alter
        // it.
        x = aes.doFinal(x);
        for (int i = 8; i < 16; i++)
        {
            int doubled = (encryptedZero[i] << 1) | (i < 15 ? (encryptedZero[i + 1] & 0xFF) >>> 7 : (encryptedZero[0] < 0 ? 0x87 : 0));
            // Solves x ^ doubled ^ nonce = target for this nonce byte, with a target of 0xFF for
            // bytes 8 to 14 and 0x00 for byte 15.
            streamNonce[16 + i] = (byte) (x[i] ^ doubled ^ (i < 15 ? 0xFF : 0));
        }
    }

    private static byte[] flip(byte[] bytes, int index)
    {
        // A negative index, as the untampered tests pass, leaves the content unchanged.
        if (index >= 0)
        {
            bytes[index] ^= 1;
        }
        return bytes;
    }

    private RandomAccessFile file(byte[] content) throws Exception
    {
        // Each call makes a new file under the JUnit temporary directory and opens it read-only
        // for the reader.
        File file = Files.createTempFile(dir, "suite", ".bin").toFile();
        Files.write(file.toPath(), content);
        return new RandomAccessFile(file, "r");
    }

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
