/*
 * Declares the writing contract: signed and unsigned integer writes from 8 to 64 bits plus int and
 * long forms, strings and keys, UUIDs, nanosecond-precision absolute times, characters, binary
 * data, and paired marker start and end calls. The string, UUID, absolute-time, character, binary
 * and marker writes declare IOException, while close, flush, the integer writes and the key writes
 * do not.
 */
package com.ralrito.ionport.serialization;

import java.io.IOException;
import java.util.UUID;

/**
 * Writer contract.
 */
public interface Writer {

	public void close() ;

	public void flush() ;

	public void writeInt8(int i) ;

	public void writeUint8(int i) ;

	public void writeInt16(int i) ;

	public void writeUint16(int i) ;

	public void writeInt32(int i) ;

	public void writeUint32(int i) ;

	public void writeInt64(int i) ;

	public void writeUint64(int i) ;

	public void writeInt(int i) ;

	public void writeUint(int i) ;

	public void writeLong(long l) ;

	public void writeUlong(long ul) ;

	public void writeString(String s, int length) throws IOException ;

	public void writeStringKey(String s) ;

	public void writeUUIDKey(UUID u) ;

	public void writeUUID(UUID u) throws IOException ;

	/**
	 * One overload takes only the time, and the other adds an int precision argument.
	 */
	public void writeAbsoluteTime(DateWithNanoseconds t) throws IOException ;

	public void writeAbsoluteTime(DateWithNanoseconds t, int precision) throws IOException ;

	public void writeChar(char c) throws IOException ;

	public void writeChars(char[] c, int length) throws IOException ;

	public void writeChars(char[] c) throws IOException ;

	public void writeChars(byte[] c) throws IOException ;

	public void writeString(String c) throws IOException ;

	/**
	 * The size argument is passed separately from the array.
	 */
	public void writeBinary(byte[] data, int size) throws IOException ;

	public void writeMarkerStart() throws IOException ;

	public void writeMarkerEnd() throws IOException ;

	public String toString() ;
}
