/*
 * Collects bytes written through the OutputStream API into a StringBuffer, one char per byte.
 */
package com.ralrito.ionport.serialization.impl;

import java.io.IOException;
import java.io.OutputStream;

public class StringBufferOutputStream extends OutputStream
{
	protected StringBuffer stringBuffer;

	public StringBufferOutputStream() {
		super();
		stringBuffer = new StringBuffer();
	}

	/**
	 * The given buffer is stored as is, so appends show up in the caller's buffer.
	 */
	public StringBufferOutputStream(StringBuffer buffer) {
		super();
		stringBuffer = buffer;
	}

	public StringBuffer getBuffer() {
		return stringBuffer;
	}

	public void writeChar(char c) {
		stringBuffer.append(c);
	}

	@Override
    public void write(int b) throws IOException
    {
		// Masking keeps the low eight bits, so a write of -1 appends char 255.
		stringBuffer.append((char) (b & 0xFF));
    }
}
