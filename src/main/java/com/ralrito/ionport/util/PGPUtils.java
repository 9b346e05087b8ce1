package com.ralrito.ionport.util;

import com.ralrito.ionport.crypto.impl.SecureRandomFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypted output is one armored stream. It holds a plaintext literal packet with the metadata
 * JSON, then an AES-256 public-key-encrypted packet with integrity protection, which wraps a
 * ZIP-compressed literal packet.
 */
public class PGPUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PGPUtils.class);
    public static final String KEY_ID_KEY = "__KEY";
    public static final String CLASS_NAME_KEY = "__CLASS";

    private GsonSerializer gsonSerializer = new GsonSerializer();

    public PGPUtils() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Encrypt binary data to an armored OpenPGP data stream.
     * @param pgpPublicKey The PGP public key to encrypt to
     * @param dataToEncrypt The bytes to encrypt.
     * @param plainTextMetadata A set of plaintext metadata that will be converted to JSON and stored with the data but not encrypted.
     * @return Encrypted data. May return null in the event of an error.
     */
    public byte[] encrypt(PGPPublicKey pgpPublicKey, byte[] dataToEncrypt, HashMap<String, String> plainTextMetadata) {
        try {
            // A null map encodes as the JSON text null, which getMetadataFromPGPData later decodes
            // back to null.
            String plainTextMetadataJSON = gsonSerializer.encode(plainTextMetadata);
            LOG.info("Encrypting {} bytes to OpenPGP format with metadata: {}", dataToEncrypt.length, plainTextMetadataJSON);

            ByteArrayOutputStream osCompressedPlaintext = new ByteArrayOutputStream();
            // ZIP-compress the plaintext before encrypting it
            PGPCompressedDataGenerator pgpCompressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedDataGenerator.ZIP);
            writeBytesToLiteralData(pgpCompressedDataGenerator.open(osCompressedPlaintext),
                    PGPLiteralData.BINARY,
                    PGPLiteralData.CONSOLE,
                    dataToEncrypt);
            // Closing the compressor flushes the deflater; reading osCompressedPlaintext before
            // this would give truncated data.
            pgpCompressedDataGenerator.close();

            ByteArrayOutputStream osCipherData = new ByteArrayOutputStream();
            OutputStream osArmoredCipherData = new ArmoredOutputStream(osCipherData);

            // The metadata is written as unencrypted literal data ahead of the encrypted data,
            // so it can be read without decrypting
            writeBytesToLiteralData(osArmoredCipherData,
                    PGPLiteralData.TEXT,
                    PGPLiteralData.CONSOLE,
                    plainTextMetadataJSON.getBytes(StandardCharsets.UTF_8));

            BcPGPDataEncryptorBuilder dataEncryptorBuilder = new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256);
            // Required because decrypt rejects messages without an integrity packet.
            dataEncryptorBuilder.setWithIntegrityPacket(true);
            dataEncryptorBuilder.setSecureRandom(SecureRandomFactory.getInstance());
            PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(dataEncryptorBuilder);
            BcPublicKeyKeyEncryptionMethodGenerator generator = new BcPublicKeyKeyEncryptionMethodGenerator(pgpPublicKey);
            encryptedDataGenerator.addMethod(generator);

            byte[] bytes = osCompressedPlaintext.toByteArray();
            // The exact compressed length is given up front, so all of bytes must be written
            // before closing.
            OutputStream osEncryptingStream = encryptedDataGenerator.open(osArmoredCipherData, bytes.length);
            osEncryptingStream.write(bytes);
            // The generator must close before the armor so the integrity packet lands inside the
            // armored block. The armor closes before osCipherData is read so its footer is
            // present.
            encryptedDataGenerator.close();

            osArmoredCipherData.close();
            osCipherData.close();

            return osCipherData.toByteArray();

        } catch (Exception ex) {
            LOG.error("PGP encryption error", ex);
            return null;
        }
    }

    private void writeBytesToLiteralData(OutputStream out,
                                                 char fileType,
                                                 String name,
                                                 byte[] bytes)
            throws IOException
    {
        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        // The packet length is fixed in the header, so this stream needs no closing but must
        // receive exactly bytes.length bytes. The current time is stored as the modification date.
        OutputStream pOut = lData.open(out, fileType, name, bytes.length, new Date());

        pOut.write(bytes);
    }

    public HashMap<String, String> getMetadataFromPGPData(byte[] dataToDecrypt) {
        try (ByteArrayInputStream isCipherData = new ByteArrayInputStream(dataToDecrypt)) {
            try(InputStream in = PGPUtil.getDecoderStream(isCipherData);) {
                PGPObjectFactory pgpF = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
                Object o;

                // Null when no OpenPGP packet can be parsed from the input.
                o = pgpF.nextObject();

                if (null == o) {
                    LOG.error("No PGP objects found in data, likely it's plaintext. Returning null metadata");
                    return null;
                }

                // Check if this is a "marker" data - if so then get the next part
                if (o instanceof PGPMarker) {
                    // Only a single leading marker packet is skipped.
                    o = pgpF.nextObject();
                }

                if (o instanceof PGPLiteralData) {
                    PGPLiteralData literalData = (PGPLiteralData)o;
                    InputStream isLiteralData = literalData.getInputStream();
                    ByteArrayOutputStream osMetadata = new ByteArrayOutputStream();
                    IOUtils.copy(isLiteralData, osMetadata);

                    String metadataJSON = new String(osMetadata.toByteArray(), StandardCharsets.UTF_8);
                    // Decodes into a raw HashMap. The values written by encrypt are all strings,
                    // so the unchecked map type holds for data produced here.
                    HashMap<String, String> metadata = gsonSerializer.decode(metadataJSON, HashMap.class);
                    return metadata;
                } else {
                    // Also reached when a marker is the last packet. o is then null, and the
                    // resulting exception returns null below.
                    LOG.warn("Unexpected object type encountered trying to extract keyId: " + o.getClass().getCanonicalName());
                    return null;
                }
            }
        } catch (Exception ex) {
            LOG.error("Unexpected error in getMetadataFromPGPData: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Decrypt an armored OpenPGP data stream to binary data.
     * @param pgpPrivateKey The PGP private key to decrypt with
     * @param dataToDecrypt An encrypted PGP data stream
     * @return The decrypted data. May return null if any error, verification fails, etc.
     */
    public byte[] decrypt(PGPPrivateKey pgpPrivateKey, byte[] dataToDecrypt) {
        try (ByteArrayInputStream isCipherData = new ByteArrayInputStream(dataToDecrypt)) {
            try(InputStream in = PGPUtil.getDecoderStream(isCipherData)) {
                LOG.info("Decrypting {} bytes from OpenPGP format", dataToDecrypt.length);

                PGPObjectFactory pgpF = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());

                Object o = pgpF.nextObject();
                // Check if this is the "marker" data - if so then get the next part
                if (o instanceof PGPMarker) {
                    o = pgpF.nextObject();
                }

                // First part of data may be the plaintext metadata - skip over it
                if (o instanceof PGPLiteralData) {
                    PGPLiteralData literalData = (PGPLiteralData)o;
                    InputStream isLiteralData = literalData.getInputStream();
                    ByteArrayOutputStream osMetadata = new ByteArrayOutputStream();
                    IOUtils.copy(isLiteralData, osMetadata);

                    String metadataJSON = new String(osMetadata.toByteArray(), StandardCharsets.UTF_8);
                    LOG.info("Data contained {} bytes of metadata JSON", metadataJSON.length());

                    o = pgpF.nextObject();
                }

                // At this point we should have encrypted data, we'll take the first pk encrypted object
                PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList)o;
                if (encryptedDataList.size() < 1) {
                    throw new PGPException("No PGPPublicKeyEncryptedData items found");
                }

                Iterator it = encryptedDataList.getEncryptedDataObjects();
                // Only the first recipient entry is tried, and its key ID is not matched to
                // pgpPrivateKey. Data whose first recipient is another key fails to decrypt.
                PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData)it.next();

                BcPublicKeyDataDecryptorFactory factory = new BcPublicKeyDataDecryptorFactory(pgpPrivateKey);
                InputStream clear = pbe.getDataStream(factory);

                PGPObjectFactory plainFact = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());

                // Because we ZIP on encryption, we need to de-zip here
                Object message = plainFact.nextObject();
                // Uncompressed literal data is accepted as well.
                if (message instanceof PGPCompressedData) {
                    PGPCompressedData cData = (PGPCompressedData)message;
                    PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator());
                    message = pgpFact.nextObject();
                }

                ByteArrayOutputStream osPlainText = new ByteArrayOutputStream();
                if (message instanceof PGPLiteralData) {
                    PGPLiteralData literalData = (PGPLiteralData)message;
                    InputStream isLiteralData = literalData.getInputStream();
                    IOUtils.copy(isLiteralData, osPlainText);
                } else if (message instanceof PGPOnePassSignatureList) {
                    throw new PGPException("Encrypted message contains a signed message - not literal data.");
                } else {
                    throw new PGPException("Message is not a literal data, unknown type: " + message.getClass().getCanonicalName());
                }

                // The integrity check needs the whole literal stream read first. The plaintext is
                // therefore fully buffered above and returned only after the check passes.
                if (pbe.isIntegrityProtected()) {
                    if (!pbe.verify()) {
                        LOG.warn("Message integrity check failed");
                        return null;
                    } else {
                        LOG.info("Message integrity check passed");
                    }
                } else {
                    LOG.warn("Message is not integrity protected, rejecting it");
                    return null;
                }

                byte[] decryptedData = osPlainText.toByteArray();
                LOG.info("Successfully decrypted {} bytes of OpenPGP data to {} bytes", dataToDecrypt.length, decryptedData.length);

                return decryptedData;
            }
        } catch (Exception ex) {
            LOG.error("PGP decryption error", ex);
        }

        return null;
    }

    /**
     * Convenience method to serialize an object to JSON and encrypt it. The key id and the
     * object's class name are stored as plaintext metadata.
     * @param keyId The id of the key to encrypt with, not to be confused
     *              with the PGP-specific "KeyId" property
     * @param pgpPublicKey The PGP public key to encrypt to
     * @param objectToEncrypt Any Serializable object
     * @param extraMetadata Additional plaintext metadata to store unencrypted with the object (e.g. "version" = "2")
     * @return Encrypted data. May return null in the event of an error.
     */
    public byte[] encryptObject(String keyId, PGPPublicKey pgpPublicKey, Serializable objectToEncrypt, HashMap<String, String> extraMetadata) {
        // Outside any try block, so a null objectToEncrypt throws instead of returning null.
        String classToEncrypt = objectToEncrypt.getClass().getCanonicalName();
        String jsonToEncrypt = gsonSerializer.encode(objectToEncrypt);
        HashMap<String, String> metadata = new HashMap<>();
        if (extraMetadata != null) metadata.putAll(extraMetadata);
        // Reserved keys go in after the caller's entries, so extraMetadata cannot override them.
        metadata.put(KEY_ID_KEY, keyId);
        metadata.put(CLASS_NAME_KEY, classToEncrypt);
        return encrypt(pgpPublicKey, jsonToEncrypt.getBytes(StandardCharsets.UTF_8), metadata);
    }

    /**
     * Convenience method to unpack a PGP Object into a JavaObject, that must be of a supplied class
     *
     * @param pgpPrivateKey The PGP private key to decrypt with
     * @param encryptedData An encrypted PGP data stream
     * @param targetClass The class of the desired data to extract
     * @return An Object of the specific class supplied. May return null if any error, verification fail etc.
     * @throws PGPException if the metadata does not name the target class
     */
    public <T> T decryptObject(PGPPrivateKey pgpPrivateKey, byte[] encryptedData, Class<T> targetClass) throws PGPException {
        HashMap<String, String> metadata = this.getMetadataFromPGPData(encryptedData);
        // The class name comes from the unencrypted metadata and must equal the target's canonical
        // name exactly. A mismatch or missing metadata throws before any decryption.
        if (metadata != null && metadata.containsKey(PGPUtils.CLASS_NAME_KEY) && metadata.get(PGPUtils.CLASS_NAME_KEY).equals(targetClass.getCanonicalName())) {

            byte[] decryptedData = decrypt(pgpPrivateKey, encryptedData);
            // Decryption failures return null, unlike a class mismatch, which throws.
            if (decryptedData == null)
                return null;
            else
                return gsonSerializer.decode(new String(decryptedData, StandardCharsets.UTF_8), targetClass);
        } else {
            throw new PGPException("Encrypted data does not contain object of type " + targetClass.getCanonicalName() );
        }
    }

}
