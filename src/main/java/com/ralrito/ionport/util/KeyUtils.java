package com.ralrito.ionport.util;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyUtils {
    private static final Logger LOG = LoggerFactory.getLogger(KeyUtils.class);

    private JcaPGPKeyConverter jcaPGPKeyConverter = new JcaPGPKeyConverter();

    KeyFactory keyFactory;

    public KeyUtils() {
        try {
            // Registers BouncyCastle once per JVM. If the factory cannot be created it stays null,
            // and every method that uses it then logs and returns null.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        } catch (Exception ex) {
            LOG.error("Failed to create KeyFactory", ex);
        }
    }

    /**
     * Converts a private key into DER format: the RSAPrivateKey structure is extracted from the
     * PKCS#8 PrivateKeyInfo returned by privateKey.getEncoded() and DER encoded.
     * @param privateKey The PrivateKey to encode
     * @return The DER encoded form (extra bits stripped out from the privateKey.getEncoded() formatting)
     * or null if error.
     */
    public byte[] getDEREncodingFromPrivateKey(PrivateKey privateKey) {
        // Works only for RSA keys. The result is a PKCS#1 RSAPrivateKey, which
        // getPublicKeyFromPrivateKeyData accepts but getPrivateKeyFromPrivateKeyData, expecting
        // PKCS#8, does not.
        try {
            byte[] privatePKCS8Encoded = privateKey.getEncoded();
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(privatePKCS8Encoded);
            RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(privateKeyInfo.parsePrivateKey());
            return rsaPrivateKey.getEncoded(ASN1Encoding.DER);
        } catch (Exception ex) {
            LOG.error("Error converting key data", ex);
        }

        return null;
    }

    /**
     * Converts a public key into DER format: the key is extracted from the X.509
     * SubjectPublicKeyInfo returned by publicKey.getEncoded() and DER encoded.
     * @param publicKey The public key to encode
     * @return The DER encoded form (extra bits stripped out from the publicKey.getEncoded() formatting)
     * or null if error.
     */
    public byte[] getDEREncodingFromPublicKey(PublicKey publicKey) {
        try {
            byte[] publicX509Encoded = publicKey.getEncoded();
            SubjectPublicKeyInfo subPkInfo = new SubjectPublicKeyInfo(
                    ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(publicX509Encoded)));
            // Parsing the key drops the algorithm identifier, leaving the PKCS#1 RSAPublicKey
            // (modulus and exponent) that getPublicKeyFromPublicKeyData reads back.
            byte[] publicKeyDerEncoding = subPkInfo.parsePublicKey().getEncoded(ASN1Encoding.DER);
            return publicKeyDerEncoding;
        } catch (Exception ex) {
            LOG.error("Error converting key data", ex);
        }

        return null;
    }

    /**
     * Helper method to re-constitute a java.security.PublicKey instance from the DER encoding, for the purposes
     * of use inside the JCA/JCE libraries.
     * @param publicKeyData The public key data according to the RFC3447 spec.
     * @return The java.security.PublicKey constructed from the keyData, or null if error.
     */
    public PublicKey getPublicKeyFromPublicKeyData(byte[] publicKeyData) {
        try {
            // Input must be the bare PKCS#1 sequence; an X.509 SubjectPublicKeyInfo fails here and
            // yields null.
            RSAPublicKey rsaPublicKey = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(publicKeyData));
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
            PublicKey javaPublicKey = keyFactory.generatePublic(rsaPublicKeySpec);
            return javaPublicKey;
        } catch (Exception ex) {
            LOG.error("Error converting key data", ex);
        }
        return null;
    }

    /**
     * Helper method to re-constitute a java.security.PublicKey instance from the DER encoding of a
     * java.security.PrivateKey, for the purposes of use inside the JCA/JCE libraries. The content and format of the privateKeyData must
     * be exactly correct according to RFC3447.
     * @param privateKeyData The private key data according to the RFC3447 spec.
     * @return The java.security.PublicKey constructed from the private key data, or null if error.
     */
    public PublicKey getPublicKeyFromPrivateKeyData(byte[] privateKeyData) {
        try {
            // Only the modulus and public exponent are read from the private key structure. Input
            // that is not a sequence throws ClassCastException and yields null.
            ASN1Sequence sequence = (ASN1Sequence)ASN1Sequence.fromByteArray(privateKeyData);
            RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(sequence);
            PublicKey publicKey = keyFactory.generatePublic(
                    new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent()));

            return publicKey;
        } catch (Exception ex) {
            LOG.error("Error converting key data", ex);
        }

        return null;

    }

    /**
     * Helper method to re-constitute a java.security.PrivateKey instance from its PKCS#8 encoding,
     * for the purposes of use inside the JCA/JCE libraries.
     * @param privateKeyData The PKCS#8 encoded private key data.
     * @return The java.security.PrivateKey constructed from the private key data, or null if error.
     */
    public PrivateKey getPrivateKeyFromPrivateKeyData(byte[] privateKeyData) {
        try {
            // Expects PKCS#8 PrivateKeyInfo, not the PKCS#1 bytes produced by
            // getDEREncodingFromPrivateKey.
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKeyData);
            PrivateKey javaPrivateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            return javaPrivateKey;
        } catch (Exception ex) {
            LOG.error("Error converting key data", ex);
        }
        return null;
    }

    /**
     * Get the OpenPGP public key from a java.security.PublicKey
     * @param publicKey A java.security.PublicKey to convert into an OpenPGP public key
     * @return pgpPublicKey The OpenPGP public key usable with BouncyCastle
     * @throws IOException
     * @throws PGPException
     */
    public PGPPublicKey getPGPPublicKey(PublicKey publicKey) throws IOException,PGPException {
        // The creation time is part of the OpenPGP fingerprint, so converting the same key in
        // different seconds gives different key IDs.
        return jcaPGPKeyConverter.getPGPPublicKey(PGPPublicKey.RSA_GENERAL, publicKey, new Date());
    }

    public PGPPrivateKey getPGPPrivateKey(PublicKey publicKey, PrivateKey privateKey) throws IOException,PGPException {
        // The returned private key carries the key ID of the public key converted here, including
        // its new creation time.
        PGPPublicKey pgpPublicKey= getPGPPublicKey(publicKey);
        return jcaPGPKeyConverter.getPGPPrivateKey(pgpPublicKey, privateKey);
    }
}
