/*
 * Decrypts RSA blocks with OAEP padding over SHA-1, using a private key given as DER-encoded
 * PKCS#1 RSAPrivateKey bytes. The constructor parses the key and initializes the cipher once;
 * decrypt reuses it for each block.
 */
package com.ralrito.ionport.crypto.impl;

import java.security.Security;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaPrivateContext extends RsaContext
{
    private AsymmetricBlockCipher cipher;

    public RsaPrivateContext( Key key)
        throws Exception
    {
        super(key.data, key.size(), new TagPrivate());

        Security.addProvider(new BouncyCastleProvider());

        this.cipher = new OAEPEncoding(new RSAEngine(), new SHA1Digest());

        // Get private key param, DER
        RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(ASN1Sequence.fromByteArray(key.data));
        // false selects decryption; only modulus and private exponent are passed, so no CRT values
        // are used.
        cipher.init(false, new RSAKeyParameters(true, rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent()));
    }

    /**
     * Decrypts the cipher data with OAEP (SHA-1); the padding argument is not used.
     */
    public int decrypt(
            byte[] cipherData,
            int cipherDataSize,
            Key plainData,
            EPadding padding)
            throws Exception
    {
    	// Reads cipherDataSize bytes from offset 0; a block failing the OAEP check throws instead
    	// of returning data.
    	byte[] decryptedKeyData = this.cipher.processBlock(cipherData, 0, cipherDataSize);
    	// Replaces the caller's array rather than filling it.
    	plainData.data = decryptedKeyData;
    	
        return decryptedKeyData.length;
    }
}
