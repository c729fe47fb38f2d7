/*
 * Pipe writer that throws instead of blocking when a write is larger than the free space left in
 * the connected reader's 64 KiB buffer.
 */
package com.taldelor.api.media;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class BoundedPipeWriter extends PipedOutputStream {
	private PipedInputStream reader;

	@Override
	public final void connect(PipedInputStream src) throws IOException {
		synchronized (this) {
			this.reader = src;
			super.connect(src);
		}
	}

	@Override
	public final void write(byte[] buffer, int offset, int count) throws IOException {
		synchronized (this) {
			// refuse writes that would not fit into the reader's 64 KiB pipe buffer
			if (65536 - reader.available() < count) {
				throw new IOException("buffer overflow...");
			}
			super.write(buffer, offset, count);
		}
	}
}
