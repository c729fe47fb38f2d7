/*
 * Pipe reader with a 64 KiB buffer, the same size BoundedPipeWriter assumes when it checks free
 * space, which closes itself when finalized.
 */
package com.taldelor.api.media;

import java.io.PipedInputStream;

public final class PipeBuffer extends PipedInputStream {
	private long position;

	public PipeBuffer() {
		super(65536);
	}

	private void setPosition(long position) {
		this.position = position;
	}

	private boolean isClosed() {
		synchronized (this) {
			// The inherited buffer field is set to null when the pipe is closed.
			return buffer == null;
		}
	}

	private long getPosition() {
		return position;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		close();
	}
}
