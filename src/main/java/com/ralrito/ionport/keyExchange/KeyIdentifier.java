/*
 * Identifies a key by a category string and an instance UUID, and reads or writes that pair as one
 * marker-delimited record. read and write use the same field order, so the output of write is what
 * read expects.
 */
package com.ralrito.ionport.keyExchange;

import com.ralrito.ionport.serialization.Reader;
import com.ralrito.ionport.serialization.Writer;

import java.io.IOException;
import java.util.UUID;

public class KeyIdentifier
{
    private String category;
    private UUID instanceId;

    public KeyIdentifier(String category, UUID instanceId)
    {
        this.category = category;
        this.instanceId = instanceId;
    }

    /**
     * Delegates to read, so the parsing lives in one place.
     */
    public KeyIdentifier(Reader reader) throws IOException
    {
        read(reader);
    }

    public void read(Reader reader) throws IOException
    {
        reader.readMarkerStart();
        category = reader.readString();
        instanceId = reader.readUuid();
        reader.readMarkerEnd();
    }

    public void write(Writer writer) throws IOException
    {
        writer.writeMarkerStart();
        // The length passed is the string's char count. A null category throws here, after the
        // start marker has already been written.
        writer.writeString(category, category.length());
        writer.writeUUID(instanceId);
        writer.writeMarkerEnd();
    }

    public String getCategory()
    {
        return category;
    }

    public UUID getInstanceId()
    {
        return instanceId;
    }
}
