/*
 * write keeps only the low eight bits, so 0x1234 goes out as 0x34 then 0x12.
 */
package com.mo8.andashi.utils;

import java.io.ByteArrayOutputStream;

/** Builds statistics protocol packets in memory; numbers little-endian. */
public class ProtocolOutputStream extends ByteArrayOutputStream {
	public void writeUnsignedShort(int v) {
		write(v);
		write(v >> 8);
	}
}
