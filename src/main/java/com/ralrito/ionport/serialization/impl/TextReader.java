/*
 * Parses a tagged text format from a string. The text is encoded to UTF-8 bytes once and walked by
 * a private cursor class that yields single bytes, quoted strings with tilde escapes, digit runs
 * and bracketed base-64 text. Each read method first consumes and checks the one-character tag at
 * the cursor through checkedReadNextToken, then hands the payload to the cursor. nextToken only
 * peeks, so a caller can branch on the upcoming element and then call the matching read or
 * skipElement. A stack of StackItem entries tracks open markers so readMarkerEnd can verify
 * nesting.
 */
package com.ralrito.ionport.serialization.impl;

import com.ralrito.ionport.NotImplementedException;
import com.ralrito.ionport.serialization.DateWithNanoseconds;
import com.ralrito.ionport.serialization.ReadStream;
import com.ralrito.ionport.serialization.Reader;
import com.ralrito.ionport.util.StringUtils;
import com.ralrito.ionport.util.Transforms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Stack;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TextReader implements Reader {

    /**
     * Raw Stack of StackItem; readMarkerStart pushes a marker entry and readMarkerEnd pops it only
     * after checking that the top entry is a marker.
     */
    Stack itemStack;
    /**
     * Single cursor shared by every read method and by each TextReadStream built from this reader,
     * so reading through a stream advances the same position.
     */
    StringSource source;

    /**
     * Byte cursor over UTF-8 data: pos is the next unread byte, line counts the '\n' bytes passed
     * and lineStart is the index of the last one. Consuming methods call skipNewLines after they
     * consume, so CR and LF between tokens never reach the tag checks.
     */
    private static class StringSource {
        private byte[] data;
        /**
         * Upper bound for every read, checked against pos instead of data.length.
         */
        private int length;
        private int pos;
        private int lineStart;
        private int line;

        public StringSource(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        /**
         * Returns -1 past the end; otherwise the byte widened with sign extension, so bytes 0x80
         * and above also come back negative.
         */
        public int peekChar() {
            if (pos >= length)
                return -1;
            return data[pos];
        }

        public int readChar() {
            if (pos < length) {
                int ch = data[pos++];
                // Consuming a byte also swallows any CR/LF run after it, so the next peek lands on
                // real content.
                skipNewLines();
                return ch;
            }
            return -1;
        }

        /**
         * Decodes exactly charsToParse bytes at pos as a number in the given radix, e.g. "7e" with
         * radix 16 gives 126; Integer.parseInt throws NumberFormatException on a non-digit, and no
         * newline skipping follows.
         */
        public int parseCharsAsVal(int charsToParse, int radix) {
            String s = new String(data, pos, charsToParse, StandardCharsets.UTF_8);
            int val = Integer.parseInt(s, radix);
            pos += charsToParse;
            return val;
        }

        /**
         * Expects the opening quote to be consumed already. It scans for a quote, a tilde or a
         * control byte; if the quote comes first, the slice is returned without copying through a
         * buffer, otherwise segments and escapes are accumulated until the closing quote.
         */
        public String readString() {
            int start = pos;
            while (true) {
                if (pos >= length)
                    throw new I3SerializationException("End of data reached in string");
                // Masking with 0xFF keeps multi-byte UTF-8 bytes, which are negative as Java
                // bytes, from counting as control characters.
                if (data[pos] == '"' || data[pos] == '~' || (data[pos] & 0xFF) < ' ')
                    break;
                ++pos;
            }
            if (data[pos] == '"') {
                // len is taken before pos passes the quote, so the quote is not part of the
                // result.
                int len = pos++ - start;
                skipNewLines();
                return new String(data, start, len, StandardCharsets.UTF_8);
            }
            else {
                // Each segment between escapes is decoded separately and appended, starting with
                // the text before the first escape or line break.
                StringBuffer sb = new StringBuffer(new String(data, start, pos-start, StandardCharsets.UTF_8));
                for (;;) {
                    start = pos;
                    while (true) {
                        if (pos >= length)
                            throw new I3SerializationException("End of data reached in string");
                        if (data[pos] == '"' || data[pos] == '~' || (data[pos] & 0xFF) < ' ')
                            break;
                        ++pos;
                    }
                    sb.append(new String(data, start, pos-start, StandardCharsets.UTF_8));
                    // A quote ends the string; a tilde is followed by two hex digits, so "~22"
                    // appends the character 0x22, a double quote; a raw CR or LF is skipped and
                    // never appended; any other control byte throws.
                    if (data[pos] == '"') {
                        ++pos;
                        skipNewLines();
                        return sb.toString();
                    }
                    else if (data[pos] == '~') {
                        ++pos;
                        skipNewLines();
                        sb.append((char)parseCharsAsVal(2, 16));
                    }
                    else if (data[pos] == '\n' || data[pos] == '\r')
                        skipNewLines();
                    else
                        throw new I3SerializationException("Unexpected control char while reading string (must be escaped)");
                }
            }
        }

        /**
         * Chunked form of readString for streams: stores unsigned byte values, not decoded
         * characters, and returns how many were stored. A result equal to size means the string
         * may continue, and a short result means the closing quote was consumed. With size 4 and
         * content abcdef, the first call returns 4 with pos at 'e'.
         */
        public int readStringBuffer(int[] buffer, int size) {
            int p = 0;

            for (;;) {

                // The scan stops at whichever comes first, the end of data or the room left in the
                // buffer.
                int end = pos + Math.min(length - pos, size - p);
                while (pos < end && data[pos] != '"' && data[pos] != '~' && (data[pos] & 0xFF) >= ' ')
                    buffer[p++] = data[pos++] & 0xFF;

                // Checked before looking at the terminator, so when the buffer fills exactly at a
                // quote, that quote is left for the next call, which then returns 0.
                if (p >= size)
                    break;

                if (pos >= length)
                    throw new I3SerializationException("End of data reached in string");

                if (data[pos] == '"') {
                    ++pos;
                    skipNewLines();
                    break;
                }
                else if (data[pos] == '~') {
                    ++pos;
                    skipNewLines();
                    // The escape value goes into the buffer as one entry; this branch is only
                    // reached while p is below size.
                    buffer[p++] = parseCharsAsVal(2, 16);
                }
                else if (data[pos] == '\n' || data[pos] == '\r')
                    skipNewLines();
                else
                    throw new I3SerializationException("Unexpected control char while reading string (must be escaped)");
            }

            return p;
        }

        /**
         * Accepts only lowercase hex digits; an uppercase letter or any other byte ends the run,
         * as does reaching size.
         */
        public int readHexdigitBuffer(char[] buffer, int size) {
            int p = 0;

            while (size > 0) {
                int ch = peekChar();
                if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f'))
                    break;
                buffer[p] = (char)ch;
                readChar();
                ++p;
                --size;
            }

            return p;
        }

        /**
         * Collects up to size decimal digits, leaving the first non-digit unconsumed; because
         * readChar skips newlines, a line break inside the run does not end it.
         */
        public int readDigitBuffer(char[] buffer, int size) {
            int p = 0;

            while (size > 0) {
                int ch = peekChar();
                if (ch < '0' || ch > '9')
                    break;
                buffer[p] = (char)ch;
                readChar();
                ++p;
                --size;
            }

            return p;
        }

        /**
         * Copies bytes until ']' or until size entries are stored; the bracket is consumed but not
         * stored. A result equal to size means more text may follow, and end of data throws.
         */
        public int readBinaryBase64Buffer(int[] buffer, int size) {
            int p = 0;

            while (p < size) {
                int ch = readChar();
                if (ch == ']')
                    break;
                if (ch < 0)
                    throw new I3SerializationException("Unexpected EOF while reading binary (base-64");
                buffer[p++] = (char)ch;
            }

            return p;
        }

        /**
         * Advances over any run of CR and LF; only LF updates line and lineStart.
         */
        public void skipNewLines() {
            while (pos < length) {
                if (data[pos] == '\n') {
                    ++line;
                    lineStart = pos;
                }
                else if (data[pos] == '\r') {
                }
                else
                    break;
                ++pos;
            }
        }

        public boolean isEOF() {
            return pos >= length;
        }
    }

    /**
     * The string is encoded to UTF-8 once here, and the cursor starts at offset 0.
     */
    public TextReader(String text) {
        itemStack = new Stack();
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        source = new StringSource(data, data.length);
    }

    @Override
    public void close() {
        // nop
    }

    @Override
    public boolean isEOF() {
        return source.isEOF();
    }

    @Override
    public void readMarkerStart() throws IOException {
        // Consumes '{' or throws, then records the open marker.
        checkedReadNextToken("{");
        itemStack.push(new StackItem(StackItem.EType.eType_Marker));
    }

    @Override
    public void readMarkerEnd() throws IOException {
        // Any elements the caller left unread are skipped until '}', so a marker can be closed
        // without reading all its contents.
        if (itemStack.empty())
            throw new I3SerializationException("No markers currently open");
        if (((StackItem)itemStack.peek()).type != StackItem.EType.eType_Marker)
            throw new I3SerializationException("Top of stack is not a marker");
        for (;;) {
            int c = source.peekChar();
            if (c < 0)
                throw new I3SerializationException("Unexpected EOF in marker, expecting marker end tag");
            if (c == '}') {
                itemStack.pop();
                source.readChar();
                return;
            }
            skipElement();
        }
    }

    /**
     * Maps the first byte of an element to its kind; 'S' and '"' both mean string, 'S' being the
     * empty form with no payload, and any unlisted byte maps to eToken_Unknown.
     */
    private EToken tokenFromTag(char c) {
        switch (c) {
            case 'Z':
                return EToken.eToken_Null;
            case 'N':
            case 'Y':
                return EToken.eToken_Boolean;
            case 'S':
                return EToken.eToken_String;
            case '"':
                return EToken.eToken_String;
            case '[':
                return EToken.eToken_Binary;
            case 'K':
                return EToken.eToken_Uuid;
            case '{':
                return EToken.eToken_MarkerStart;
            case '}':
                return EToken.eToken_MarkerEnd;
            case '(':
                return EToken.eToken_SequenceStart;
            case ')':
                return EToken.eToken_SequenceEnd;
            case ',':
                return EToken.eToken_SequenceSeparator;
            case 'R':
                return EToken.eToken_Double;
            case 'U':
                return EToken.eToken_UnsignedInteger;
            case 'X':
                return EToken.eToken_UnsignedInteger;
            case 'I':
                return EToken.eToken_SignedInteger;
            case '-':
            case '+':
                return EToken.eToken_SignedInteger;
            case 'P':
            case 'Q':
                return EToken.eToken_RelativeTime;
            case 'T':
                return EToken.eToken_AbsoluteTime;
            default:
                return EToken.eToken_Unknown;
        }
    }

    /**
     * Consumes one scalar element by calling its read method and discarding the result; charbuf is
     * scratch space for draining strings and base-64 text in 2048-entry chunks.
     */
    private void skipElementImpl(EToken token) throws IOException {
        int[] charbuf = new int[2048];
        switch (token) {
            case eToken_Null:
                readNull();
                break;
            case eToken_Boolean:
                readBool();
                break;
            case eToken_SignedInteger:
                throw new NotImplementedException();
            case eToken_UnsignedInteger:
                throw new NotImplementedException();
            case eToken_Double:
                readDouble();
                break;
            case eToken_String:
                // 'S' has no payload; after '"' the loop keeps reading until a chunk comes back
                // short, which means the closing quote was consumed.
                if (checkedReadNextToken("\"S") == '"') {
                    while (source.readStringBuffer(charbuf, charbuf.length) == charbuf.length)
                        ;
                }
                break;
            case eToken_AbsoluteTime:
                readAbsoluteTime();
                break;
            case eToken_RelativeTime:
                throw new NotImplementedException();
            case eToken_Uuid:
                readUuid();
                break;
            case eToken_Binary:
                checkedReadNextToken("[");
                while (source.readBinaryBase64Buffer(charbuf, charbuf.length) == charbuf.length)
                    ;
                break;
            // Container starts are handled in skipElement before this method is reached, so
            // nothing is consumed here.
            case eToken_SequenceStart:
            case eToken_MarkerStart:
                break;
            case eToken_EOF:
                throw new I3SerializationException("Unexpected EOF, expecting token");
            case eToken_SequenceSeparator:
            case eToken_SequenceEnd:
            case eToken_MarkerEnd:
                throw new I3SerializationException("Not at start of element.  Token: " + token);
            default:
                throw new I3SerializationException("Not at start of element.  Token: " + token);
        }
    }

    @Override
    public EToken nextToken() throws IOException {
        // Peeks without consuming, so repeated calls return the same token.
        int c = source.peekChar();
        if (c < 0)
            return EToken.eToken_EOF;
        return tokenFromTag((char)c);
    }

    @Override
    public void skipElement() throws IOException {
        EToken token = nextToken();
        // Nested markers recurse: readMarkerEnd calls skipElement for each element still inside.
        if (token == EToken.eToken_SequenceStart) {
            readSequenceStart();
            while (readSequenceNext()) {
                for (;;) {
                    EToken tok = nextToken();
                    if (tok == EToken.eToken_SequenceSeparator || tok == EToken.eToken_SequenceEnd)
                        break;
                    skipElement();
                }
            }
        }
        else if (token == EToken.eToken_MarkerStart) {
            readMarkerStart();
            readMarkerEnd();
        }
        else {
            skipElementImpl(token);
        }
    }

    private int readSequenceStart() throws IOException {
        checkedReadNextToken("(");
        // todo: parse out sequence size if present
        throw new NotImplementedException();
    }

    private boolean readSequenceNext() {
        throw new NotImplementedException();
    }

    /**
     * Consumes the next byte only if it equals one of the characters in tags and returns that
     * character; for tags "YN" and input 'N' it returns 'N'. The error message reports the byte as
     * a number.
     */
    private char checkedReadNextToken(String tags) throws  IOException {
        int tok = source.peekChar();
        if (tok < 0)
            throw new I3SerializationException("Unable to read token, reader is EOF");
        for (char c : tags.toCharArray()) {
            if (tok == c) {
                source.readChar();
                return c;
            }
        }
        throw new I3SerializationException("Unexpected tag [" + tok + "] in text stream");

    }

    private void readNull() throws IOException {
        checkedReadNextToken("Z");
    }

    @Override
    public boolean readBool() throws IOException {
        return checkedReadNextToken("YN") == 'Y';
    }

    @Override
    public String readString() throws IOException {
        // The tag 'S' stands for the empty string; otherwise the quoted payload is read and
        // re-encoded to check that it is valid UTF-8.
        if (checkedReadNextToken("\"S") == 'S')
            return "";
        String s = source.readString();
        if (!StringUtils.isValidUtf8(s.getBytes(StandardCharsets.UTF_8)))
            throw new I3SerializationException("UTF8 validation failed");
        return s;
    }

    private double readDouble() {
        throw new NotImplementedException();
    }

    /**
     * Reads 'T', then up to 32 digits laid out as year(4) month(2) day(2) and optional hour,
     * minute and second, then an optional fraction, all taken as UTC. An empty digit run returns a
     * DateWithNanoseconds built from Long.MAX_VALUE.
     */
    @Override
    public DateWithNanoseconds readAbsoluteTime() throws IOException {
        checkedReadNextToken("T");
        char[] digitBuf = new char[32];
        int size = source.readDigitBuffer(digitBuf, digitBuf.length);
        if (size == 0)
            return new DateWithNanoseconds(Long.MAX_VALUE);
        int year = Integer.parseInt(new String(digitBuf, 0, 4));
        int month = Integer.parseInt(new String(digitBuf, 4, 2));
        int day = Integer.parseInt(new String(digitBuf, 6, 2));
        // Trailing fields are optional because the writer omits zero ones: 12 digits give hour and
        // minute, and the second defaults to 0.
        int hour = size > 8 ? Integer.parseInt(new String(digitBuf, 8, 2)) : 0;
        int minute = size > 10 ? Integer.parseInt(new String(digitBuf, 10, 2)) : 0;
        int second = size > 12 ? Integer.parseInt(new String(digitBuf, 12, 2)) : 0;
        int nanoseconds = 0;
        if (source.peekChar() == '.') {
            source.readChar();
            Arrays.fill(digitBuf, ' ');
            size = source.readDigitBuffer(digitBuf, digitBuf.length);
            if (size > 9)
                throw new I3SerializationException("Invalid fractional seconds");
            // The fraction is right-padded to 9 digits, so ".25" becomes 250000000 nanoseconds;
            // more than 9 digits throw.
            Arrays.fill(digitBuf, size, 9, '0');
            nanoseconds = Integer.parseInt(new String(digitBuf, 0, 9));
        }
        DateTime result = new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC);
        // Milliseconds come from the nanoseconds divided by MS_IN_NS, while the full nanosecond
        // value is kept separately in the result.
        result = result.millisOfSecond().setCopy(nanoseconds / DateWithNanoseconds.MS_IN_NS);
        return new DateWithNanoseconds(result.getMillis(), nanoseconds);
    }

    @Override
    public UUID readUuid() throws IOException {
        // Expects 32 hex digits and splits them 8-4-4-4-12 into the hyphenated form
        // UUID.fromString parses; a bare 'K' returns UUID(0,0), which is what the writer emits for
        // null.
        checkedReadNextToken("K");
        char[] hexbuf = new char[32];
        int size = source.readHexdigitBuffer(hexbuf, hexbuf.length);
        if (size == 0)
            return new UUID(0,0);
        String timeLow = new String(hexbuf, 0, 8);
        String timeMid = new String(hexbuf, 8, 4);
        String timeHigh = new String(hexbuf, 12, 4);
        String sequence = new String(hexbuf, 16, 4);
        String node = new String(hexbuf, 20, 12);
        return UUID.fromString(timeLow + "-" + timeMid + "-" + timeHigh + "-" + sequence + "-" + node);
    }

    @Override
    public byte[] readBinary() throws IOException {
        // Collects every character up to the closing ']', which is consumed, and decodes the whole
        // run as base-64 at once.
        checkedReadNextToken("[");
        StringBuffer sb = new StringBuffer();
        char ch;
        while ((ch = (char)source.readChar()) != ']') {
            // readChar returns -1 at end of data; 0xFF never occurs in UTF-8
            if (ch == (char)-1)
                throw new I3SerializationException("Unexpected EOF while reading binary (base-64)");
            sb.append(ch);
        }
        // todo: for loop with source.readBinaryBase64Buffer
        return Transforms.transformBase64ToBinary(sb.toString());
    }

    /**
     * Buffered stream over the enclosing reader's cursor. state picks where refills come from,
     * bufferPos..bufferSize is the unread window, and the constructor fills the first chunk at
     * once.
     */
    public class TextReadStream implements ReadStream {
        private TextReader reader;
        private ReadStreamState state;
        int bufferPos;
        int bufferSize;
        int[] buffer = new int[4096];

        public TextReadStream(TextReader reader, ReadStreamState state) {
            this.reader = reader;
            this.state = state;
            bufferPos = 0;
            bufferSize = 0;
            refillBuffer();
        }

        /**
         * Copies from the window into the caller's array and refills whenever the window is used
         * up, stopping when a refill produces nothing; it returns the count copied, which can be
         * below size at the end of the content.
         */
        @Override
        public int read(int[] buffer, int size) {

            int read = 0;

            while (size > 0) {

                int copy = Math.min(size, bufferSize - bufferPos);
                System.arraycopy(this.buffer, bufferPos, buffer, read, copy);
                size -= copy;
                read += copy;
                bufferPos += copy;

                // The window only has data left once the request is fully met, so continuing here
                // ends the loop.
                if (bufferPos < bufferSize)
                    continue;

                refillBuffer();
                if (bufferSize == 0)
                    break;
            }

            return read;
        }

        /**
         * Same refill loop as read but only advances bufferPos; it returns how many entries were
         * passed over.
         */
        @Override
        public int skip(int count) {
            int skipped = 0;

            while (count > 0) {
                int tmp = Math.min(count, bufferSize - bufferPos);
                count -= tmp;
                skipped += tmp;
                bufferPos += tmp;
                if (bufferPos < bufferSize)
                    continue;
                refillBuffer();
                if (bufferSize == 0)
                    break;
            }

            return skipped;
        }

        @Override
        public int bytes_remaining() {
            // The remaining count is only known once the last chunk has been loaded (state
            // eState_AtEnd); before that it returns -1.
            return state == ReadStreamState.eState_AtEnd ? bufferSize - bufferPos : -1;
        }

        /**
         * Resets the window and loads the next chunk; in string mode a short chunk means the
         * closing quote was consumed, so state becomes eState_AtEnd and later refills leave
         * bufferSize at 0.
         */
        public void refillBuffer() {
            assert bufferPos >= bufferSize;
            bufferPos = 0;
            bufferSize = 0;
            if (reader == null)
                throw new I3SerializationException("Reader already detached from stream");
            if (state == ReadStreamState.eState_ReadString) {
                bufferSize = source.readStringBuffer(buffer, buffer.length);
                if (bufferSize < buffer.length)
                    state = ReadStreamState.eState_AtEnd;
            }
            else if (state == ReadStreamState.eState_ReadBase64) {
                // The base-64 chunk size is cut down to a multiple of 3: 4096 - (4096 % 3) = 4095.
                int base64BufferSize = buffer.length - (buffer.length % 3);
                int[] base64Buffer = new int[base64BufferSize];
                int read = source.readBinaryBase64Buffer(base64Buffer, base64Buffer.length);
                if (read < base64Buffer.length)
                    state = ReadStreamState.eState_AtEnd;
                // todo: convert to binary and write into buffer
            }
        }
    }

    /**
     * These factories store the given reader, but refills read from this instance's cursor; the
     * argument is only checked for null.
     */
    public ReadStream createEmptyStream(TextReader reader) {
        return new TextReadStream(reader, ReadStream.ReadStreamState.eState_AtEnd);
    }

    public ReadStream createStringStream(TextReader reader) {
        return new TextReadStream(reader, ReadStream.ReadStreamState.eState_ReadString);
    }

    public ReadStream createBinaryStream(TextReader reader) {
        return new TextReadStream(reader, ReadStream.ReadStreamState.eState_ReadBase64);
    }
}
