/*
 * Turns an int into little-endian bytes, used for the user id in statistics packets.
 */
package com.mo8.stat;

/** Byte helpers of the statistics protocol. */
public class IOUtils {
	/** The four bytes of {@code v}, least significant first. */
	public static byte[] intToByteArray(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}
}
