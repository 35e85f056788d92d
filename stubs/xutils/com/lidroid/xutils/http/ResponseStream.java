// Stand-in for xUtils 2 (com.lidroid.xutils): the body of a response from HttpUtils.sendSync.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseStream extends InputStream {
	private final InputStream in;

	public ResponseStream(InputStream in) {
		this.in = in;
	}

	/** Reads the whole rest of the body as UTF-8 and closes the stream. */
	public String readString() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		close();
		return out.toString("UTF-8");
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
