/*
 * Checks the text format by writing values with TextWriter and reading them back with TextReader,
 * and by reading hand-written text to test token lookahead, skipping of unread elements and
 * escapes. Reads must follow the written order, and markers must nest: an end with no matching
 * start is rejected on both sides.
 */
package com.ralrito.ionport.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrito.ionport.serialization.Reader.EToken;
import com.ralrito.ionport.serialization.impl.I3SerializationException;
import com.ralrito.ionport.serialization.impl.TextReader;
import com.ralrito.ionport.serialization.impl.TextWriter;

import java.util.Arrays;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class TextSerializationTest
{
    @Test
    void writerOutputReadsBackAsWritten() throws Exception
    {
        UUID uuid = UUID.randomUUID();
        byte[] binary = {1, 2, (byte) 0xFF, 4};
        DateWithNanoseconds midnight = new DateWithNanoseconds(new DateTime(2026, 12, 10, 0, 0, DateTimeZone.UTC).getMillis());
        DateWithNanoseconds withNanoseconds = new DateWithNanoseconds(1765400000123L, 123456789);

        TextWriter writer = new TextWriter();
        writer.writeMarkerStart();
        // Non-ASCII text checks that characters survive the round trip.
        writer.writeString("clé ünïcödé €");
        writer.writeString("");
        // A null UUID is written as a bare K and is expected to read back as the all-zero UUID.
        writer.writeUUID(null);
        writer.writeUUID(uuid);
        writer.writeBinary(binary, binary.length);
        writer.writeAbsoluteTime(midnight);
        writer.writeAbsoluteTime(withNanoseconds);
        writer.writeMarkerStart();
        writer.writeString("inner");
        writer.writeMarkerEnd();
        writer.writeMarkerEnd();
        writer.writeString("after");
        // Quote, tilde and newline must be escaped so the string does not end early.
        writer.writeString("q\"t~n\n");
        // writeChars emits the characters as they are, so the quotes it includes form a string
        // token on reading.
        writer.writeChars("\"dé€\"".toCharArray());
        // The prefix pins the encoding: the empty string becomes S, the null UUID a bare K, and a
        // UUID a K followed by its 32 hex digits without dashes.
        assertTrue(writer.toString().startsWith("{\"clé ünïcödé €\"SK" + "K" + uuid.toString().replace("-", "")), writer.toString());

        TextReader reader = new TextReader(writer.toString());
        reader.readMarkerStart();
        assertEquals("clé ünïcödé €", reader.readString());
        assertEquals("", reader.readString());
        assertEquals(new UUID(0, 0), reader.readUuid());
        assertEquals(uuid, reader.readUuid());
        assertArrayEquals(binary, reader.readBinary());
        assertEquals(midnight, reader.readAbsoluteTime());
        assertEquals(withNanoseconds, reader.readAbsoluteTime());
        reader.readMarkerStart();
        assertEquals("inner", reader.readString());
        reader.readMarkerEnd();
        reader.readMarkerEnd();
        // Content after the top-level marker keeps the reader from reporting end of input.
        assertFalse(reader.isEOF());
        assertEquals("after", reader.readString());
        assertEquals("q\"t~n\n", reader.readString());
        assertEquals("dé€", reader.readString());
        assertTrue(reader.isEOF());
        assertEquals(EToken.eToken_EOF, reader.nextToken());
    }

    @Test
    void readerSkipsUnreadElementsAndReadsTokens() throws Exception
    {
        // A tilde followed by two hex digits escapes a character: ~41 reads as A, and ~7d hides a
        // closing brace inside a string that the skip must not count.
        TextReader reader = new TextReader("{{\"é\"{S}}[AAEC]T20261210K0123456789abcdef0123456789abcdef\"x~7dy\"S}\"x~41y\"{Y}{N}");
        reader.readMarkerStart();
        assertEquals(EToken.eToken_MarkerStart, reader.nextToken());
        // Ending the outer marker skips everything unread inside it, including the nested marker,
        // binary, time, UUID and strings, and resumes at the string after its brace.
        reader.readMarkerEnd();
        assertEquals("xAy", reader.readString());

        // skipElement skips the whole {Y} marker, leaving {N}.
        reader.skipElement();
        assertEquals(EToken.eToken_MarkerStart, reader.nextToken());
        reader.readMarkerStart();
        assertEquals(EToken.eToken_Boolean, reader.nextToken());
        assertFalse(reader.readBool());
        reader.readMarkerEnd();
        assertTrue(reader.isEOF());

        TextReader yes = new TextReader("Y");
        assertTrue(yes.readBool());

        // ~22 is an escaped quote, so the long string only ends at the last quote after 3000
        // characters, and the marker end must skip it whole.
        TextReader longString = new TextReader("{\"~22" + "a".repeat(3000) + "\"}Y");
        longString.readMarkerStart();
        longString.readMarkerEnd();
        assertTrue(longString.readBool());

        TextReader stringBody = new TextReader("clé\"");
        int[] units = new int[8];
        // The stream yields UTF-8 bytes as ints and stops before the closing quote: é gives 0xC3
        // and 0xA9, so there are 4 units.
        assertEquals(4, stringBody.createStringStream(stringBody).read(units, units.length));
        assertArrayEquals(new int[] {'c', 'l', 0xC3, 0xA9}, Arrays.copyOf(units, 4));
    }

    @Test
    void unexpectedTagsAndUnopenedMarkerEndsAreRejected()
    {
        assertThrows(I3SerializationException.class, () -> new TextReader("\"a\"").readUuid());
        assertThrows(I3SerializationException.class, () -> new TextReader("}").readMarkerEnd());
        assertThrows(I3SerializationException.class, () -> new TextWriter().writeMarkerEnd());
    }
}
