/*
 * Names a KEK by an instance UUID plus the KeyIdentifier of its public key, parsed from one
 * marker-delimited record.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.serialization.Reader;

import java.io.IOException;
import java.util.UUID;

public class KekIdentifier
{
    public UUID instanceId;
    public KeyIdentifier publicKeyId;

    public KekIdentifier(Reader reader) throws IOException
    {
        reader.readMarkerStart();
        instanceId = reader.readUuid();
        publicKeyId = new KeyIdentifier(reader);
        reader.readMarkerEnd();
    }
}
