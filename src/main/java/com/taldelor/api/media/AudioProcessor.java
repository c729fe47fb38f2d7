/*
 * Frame-oriented audio processing object for 8000 Hz input in 160-sample frames. start, stop,
 * process and flush each lock the instance, so those calls never overlap on one object.
 */
package com.taldelor.api.media;

import java.util.LinkedList;

final public class AudioProcessor {
	private static int sampleRate = 8000;
	private static int frameSize = 160;
	/**
	 * Derived once at class load: 160 / 2 = 80.
	 */
	private static int halfFrameSize = frameSize / 2;
	private short[] buffer;
	private LinkedList<short[]> pending;
	private static AudioProcessor instance = null;

	public static void initialize() {
	}

	private static AudioProcessor createInstance() {
		return  null;
	}

	private static Boolean isEnabled() {
		return false;
	}

	public void start() {
		synchronized (this) {
		}
	}

	public void stop() {
		synchronized (this) {
		}
	}

	public Boolean process(short[] in, short[] out, boolean force) {
		synchronized (this) {
			return false;
		}
	}

	public void flush() {
		synchronized (this) {
		}
	}
}
