/*
 * Declares a token-driven reading contract: nextToken reports the kind of the next element as an
 * EToken, typed read methods return strings, UUIDs, nanosecond-precision absolute times and binary
 * data, and skipElement passes over an element.
 */
package com.ralrito.ionport.serialization;

import java.io.IOException;
import java.util.UUID;

/**
 * Reader contract.
 */
public interface Reader {

	/**
	 * Sequence tokens cover start, separator and end, while markers come as paired start and end
	 * tokens.
	 */
	public enum EToken {
		eToken_EOF,
		eToken_Unknown,
		eToken_Null,
		eToken_Boolean,
		eToken_SignedInteger,
		eToken_UnsignedInteger,
		eToken_Double,
		eToken_String,
		eToken_AbsoluteTime,
		eToken_RelativeTime,
		eToken_Uuid,
		eToken_Binary,
		eToken_SequenceStart,
		eToken_SequenceSeparator,
		eToken_SequenceEnd,
		eToken_MarkerStart,
		eToken_MarkerEnd
		}

	public void close() ;

	public boolean isEOF() ;

	public EToken nextToken() throws IOException ;

	public void skipElement() throws IOException ;

	public boolean readBool() throws IOException ;

	public String readString() throws IOException ;

	public UUID readUuid() throws IOException ;

	public DateWithNanoseconds readAbsoluteTime() throws IOException ;

	public byte[] readBinary() throws IOException ;

	public void readMarkerStart() throws IOException ;

	public void readMarkerEnd() throws IOException ;

}
