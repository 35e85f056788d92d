/*
 * Reads unsigned little-endian numbers from any stream, one byte at a time.
 */
package com.mo8.andashi.utils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the statistics protocol's little-endian numbers. */
public class ProtocolInputStream extends FilterInputStream {
	public ProtocolInputStream(InputStream in) {
		super(in);
	}

	public int readUnsignedShort() throws IOException {
		int a = read(), b = read();
		// read() gives -1 at the end, so the OR is negative when either byte is missing.
		if ((a | b) < 0)
			throw new EOFException();
		// The first byte is low: 0x34 then 0x12 gives 0x1234.
		return a | b << 8;
	}

	public long readUnsignedInt() throws IOException {
		return readUnsignedShort() | (long) readUnsignedShort() << 16;
	}
}
