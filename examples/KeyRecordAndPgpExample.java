/*
 * Both Key holders are filled by one RSA call; the private half then goes through a text record
 * and is read back, and only the read-back copy is used for decryption, so a lossy record would
 * make decryption fail.
 */
import com.ralrito.ionport.crypto.impl.Key;
import com.ralrito.ionport.crypto.impl.RsaContext;
import com.ralrito.ionport.keyExchange.KeyIdentifier;
import com.ralrito.ionport.keyExchange.PrivateKey;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.impl.TextReader;
import com.ralrito.ionport.serialization.impl.TextWriter;
import com.ralrito.ionport.util.KeyUtils;
import com.ralrito.ionport.util.PGPUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * Generates an RSA key pair, writes and reads back its private key record, then
 * PGP-encrypts a message to the public key and decrypts it with the private key.
 */
public class KeyRecordAndPgpExample
{
    public static void main(String[] args) throws Exception
    {
        // Both holders start with no data; their arrays are only read after createKeyPair has
        // filled them.
        Key privateKeyData = new Key();
        Key publicKeyData = new Key();
        new RsaContext().createKeyPair(2048, privateKeyData, publicKeyData);

        TextWriter writer = new TextWriter();
        new PrivateKey(new KeyIdentifier("example", UUID.randomUUID()), new DateWithNanoseconds(), privateKeyData).write(writer);
        System.out.println("Private key record: " + writer);
        // The record is parsed from the writer's text output, so the private key used below comes
        // from this round trip, not from privateKeyData.
        PrivateKey record = PrivateKey.create(new TextReader(writer.toString()));

        KeyUtils keyUtils = new KeyUtils();
        // The public key comes straight from the generated data, while the private key comes from
        // the parsed record, so the decryption at the end only succeeds if the two still form a
        // pair.
        java.security.PublicKey publicKey = keyUtils.getPublicKeyFromPublicKeyData(publicKeyData.data);
        java.security.PrivateKey privateKey = keyUtils.getPrivateKeyFromPrivateKeyData(record.getPrivateKey().data);

        PGPUtils pgp = new PGPUtils();
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("note", "example");
        byte[] armored = pgp.encrypt(keyUtils.getPGPPublicKey(publicKey),
                "Hello from ionport".getBytes(StandardCharsets.UTF_8), metadata);
        // The PGP private key is built from both halves, so it must use the same public key the
        // message was encrypted to.
        byte[] plain = pgp.decrypt(keyUtils.getPGPPrivateKey(publicKey, privateKey), armored);
        System.out.println("Decrypted message: " + new String(plain, StandardCharsets.UTF_8));
    }
}
