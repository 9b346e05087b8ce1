/*
 * Builds the same tagged text format that TextReader parses, in an in-memory buffer. Each value
 * write emits its tag and payload directly, for example 'K' plus hex for a UUID or a quoted,
 * tilde-escaped string. Marker writes keep a stack of StackItem so writeMarkerEnd can refuse a
 * close with nothing open, and toString returns everything written so far. The raw writeChar and
 * writeChars methods add no tag and no escaping.
 */
package com.ralrito.ionport.serialization.impl;

import com.ralrito.ionport.NotImplementedException;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.Writer;
import com.ralrito.ionport.util.ArrayUtils;
import com.ralrito.ionport.util.Transforms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.UUID;

public class TextWriter implements Writer {
    /**
     * Holds one entry for each open marker: pushed by writeMarkerStart and popped by
     * writeMarkerEnd.
     */
    Stack itemStack;
    /**
     * All output goes into this stream's buffer; toString reads it back.
     */
    StringBufferOutputStream stringBufferOutputStream;

    public TextWriter() {
        itemStack = new Stack();
        stringBufferOutputStream = new StringBufferOutputStream();
    }

    @Override
    public void close() {
        throw new NotImplementedException();
    }

    @Override
    public void flush() {
        throw new NotImplementedException();
    }

    @Override
    public void writeInt8(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUint8(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeInt16(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUint16(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeInt32(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUint32(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeInt64(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUint64(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeInt(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUint(int value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeLong(long value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUlong(long value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeString(String data, int size) throws IOException {
        // A size of 0 emits the bare 'S' tag; any other size emits the quoted, escaped text.
        finalizePreviousElement();

        renderString(data, size);
    }

    @Override
    public void writeStringKey(String value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUUIDKey(UUID value) {
        throw new NotImplementedException();
    }

    @Override
    public void writeUUID(UUID value) throws IOException {
        finalizePreviousElement();
        // The UUID is written as 32 lowercase hex digits with the hyphens removed; for null only
        // 'K' is written, which the reader reads back as UUID(0,0).
        stringBufferOutputStream.write('K');
        if (value != null)
            stringBufferOutputStream.write(value.toString().replace("-","").toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeChar(char ch) throws IOException {
        // Written as is, with no tag, no escaping and no finalizePreviousElement check.
        stringBufferOutputStream.writeChar(ch);
    }

    @Override
    public void writeChars(char[] chars, int size) throws IOException {
        // Appends straight to the underlying buffer, bypassing the stream's write methods and any
        // escaping.
        stringBufferOutputStream.getBuffer().append(chars, 0, size);
    }

    @Override
    public void writeChars(char[] chars) throws IOException {
        writeChars(chars, chars.length);
    }

    @Override
    public void writeChars(byte[] data) throws IOException {
        writeChars(ArrayUtils.byteArrayToCharArray(data));
    }

    @Override
    public void writeString(String value) throws IOException {
        // The size passed on is the Java string length, so an empty string becomes 'S'.
        writeString(value, value.length());
    }

    @Override
    public void writeMarkerStart() throws IOException {
        finalizePreviousElement();
        itemStack.push(new StackItem(StackItem.EType.eType_Marker));
        stringBufferOutputStream.write('{');
    }

    @Override
    public void writeAbsoluteTime(DateWithNanoseconds time, int nanoseconds) throws IOException {
        finalizePreviousElement();

        // A copy is converted, so the caller's object keeps its time zone.
        DateWithNanoseconds timeUTC = new DateWithNanoseconds(time);
        timeUTC.convertToUTC();

        // A negative nanoseconds argument means derive it from the milliseconds, e.g. 250 ms gives
        // 250 * MS_IN_NS.
        int ns = nanoseconds >= 0 ? nanoseconds : timeUTC.getMillisOfSecond() * DateWithNanoseconds.MS_IN_NS;

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("T%04d%02d%02d", timeUTC.getYear(), timeUTC.getMonthOfYear(), timeUTC.getDayOfMonth()));

        // Trailing zero fields are dropped from the right: 10:30:00 with no fraction emits hour
        // and minute but no second, and the reader fills the missing field with 0.
        if (timeUTC.getHourOfDay() != 0 || timeUTC.getMinuteOfHour() != 0 || timeUTC.getSecondOfMinute() != 0 || ns != 0)
            sb.append(String.format("%02d", timeUTC.getHourOfDay()));

        if (timeUTC.getMinuteOfHour() != 0 || timeUTC.getSecondOfMinute() != 0 || ns != 0)
            sb.append(String.format("%02d", timeUTC.getMinuteOfHour()));

        if (timeUTC.getSecondOfMinute() != 0 || ns != 0)
            sb.append(String.format("%02d", timeUTC.getSecondOfMinute()));

        if (ns != 0) {
            // Trailing zeros are trimmed: 500000000 formats as ".500000000" and ends up as ".5";
            // since ns is nonzero, at least one digit remains.
            StringBuffer sbNanoseconds = new StringBuffer(String.format(".%09d", ns));
            while (sbNanoseconds.charAt(sbNanoseconds.length()-1) == '0')
                sbNanoseconds.setLength(sbNanoseconds.length()-1);
            sb.append(sbNanoseconds);
        }

        stringBufferOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeAbsoluteTime(DateWithNanoseconds date) throws IOException {
        writeAbsoluteTime(date, date.getNanoseconds());
    }

    @Override
    public void writeBinary(byte[] data, int size) throws IOException {
        finalizePreviousElement();

        // The reader's readBinary collects everything up to ']' and decodes it as base-64.
        stringBufferOutputStream.write('[');
        stringBufferOutputStream.write(Transforms.transformBinaryToBase64(data, false).getBytes(StandardCharsets.UTF_8));
        stringBufferOutputStream.write(']');
    }

    private void renderString(String data, int size) throws IOException {
        // 'S' stands for an empty string and takes no quotes.
        if (size == 0)
            stringBufferOutputStream.writeChar('S');
        else {
            stringBufferOutputStream.writeChar('"');
            renderStringData(data, size);
            stringBufferOutputStream.writeChar('"');
        }
    }

    private void renderStringData(String data, int size) throws IOException {
        // Quote, tilde and control characters below space become '~' plus two lowercase hex
        // digits, e.g. '"' becomes "~22" and a newline "~0a", which the reader decodes back.
        for (char c : data.toCharArray()) {
            if (c == '"' || c == '~' || c < ' ')
                stringBufferOutputStream.getBuffer().append(String.format("~%02x", (int) c));
            else
                stringBufferOutputStream.getBuffer().append(c);
        }
        // todo: check valid UTF8
    }

    @Override
    public void writeMarkerEnd() throws IOException {
        // The check runs before anything is written, so an unmatched close leaves the output
        // unchanged.
        if (itemStack.empty())
            throw new I3SerializationException("Attempt to close marker with no marker open");
        finalizePreviousElement();
        itemStack.pop();
        stringBufferOutputStream.write('}');
    }

    private void finalizePreviousElement() {
        // Runs before each element write; its only check is that the output stream exists.
        if (stringBufferOutputStream == null)
            throw new I3SerializationException("Null output stream");
    }

    @Override
    public String toString() {
        // Returns the whole text written so far.
        return stringBufferOutputStream.getBuffer().toString();
    }
}
