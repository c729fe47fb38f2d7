/*
 * Shared voice player that decodes framed audio from an InputStream on its own thread and plays it
 * through a streaming AudioTrack at 8000 Hz, 16-bit mono. play builds the track and starts the
 * thread, run reads, decodes and writes frames while reporting elapsed milliseconds to the
 * listener, and stop sets a flag, stops the track and waits for the thread. When run ends it
 * releases the decoder and track, closes the input and clears the singleton, so the next
 * getInstance builds a fresh player with an unstarted thread.
 */
package com.taldelor.api.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.api.utils.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamPlayer implements Runnable {
	private static StreamPlayer instance;
	private static String TAG = StreamPlayer.class.getSimpleName();
	private Object source;
	private StreamPlayerListener listener;
	private InputStream input;
	private Thread thread;
	private AudioTrack track;
	/**
	 * Volatile because the playback thread polls it without taking the monitor that stop sets it
	 * under.
	 */
	private volatile boolean stopRequested = false;
	private boolean playing = false;
	private boolean muted = false;

	private StreamPlayer() {

	}

	public static StreamPlayer getInstance() {
		synchronized (StreamPlayer.class) {
			if (instance == null) {
				StreamPlayer player = new StreamPlayer();
				StreamPlayer.instance = player;
				// The thread is only created here and is only started by play.
				player.thread = new Thread(player);
			}

			return StreamPlayer.instance;
		}
	}

	private void setSource(Object source) {
		this.source = source;
	}

	private void setMuted(boolean muted) {
		synchronized (this) {
			this.muted = muted;
			if (this.track != null) {
				if (this.muted) {
					// Muting sets both channels to zero and unmuting back to full volume; with no
					// track yet, only the flag is stored.
					this.track.setStereoVolume(0, 0);
				} else {
					this.track.setStereoVolume(1, 1);
				}
			}
		}
	}

	private static AudioTrack createTrack() {
		int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The track's buffer is four times the platform minimum for this format.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize << 2, AudioTrack.MODE_STREAM);

		track.setStereoVolume(1, 1);
		Log.d(StreamPlayer.TAG, "buffer size : " + minBufferSize);
		return track;
	}

	private Object getSource() {
		return this.source;
	}

	public final void setListener(StreamPlayerListener listener) {
		this.listener = listener;
	}

	public final void play(InputStream input) {
		synchronized (this) {
			if (input != null) {
				this.input = input;
				// Only the first play with a non-null input builds a track and starts the thread;
				// a null input is ignored.
				if (!this.playing) {
					this.playing = true;
					int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize << 2, AudioTrack.MODE_STREAM);
					newTrack.setStereoVolume(1, 1);
					Log.d(StreamPlayer.TAG, "buffer size : " + minBufferSize);

					this.track = newTrack;
					// Reapplies any mute state that was set before this track existed.
					this.setMuted(this.muted);
					this.thread.start();
				}
			}
		}
	}

	public final void stop() {
		synchronized (this) {
			// Stop does nothing unless play has started the thread.
			if (!this.playing) {

				return;
			}
			this.stopRequested = true;
			try {
				if (this.track != null) {
					this.track.stop();
				}
			} catch (Exception e) {
			}
		}
		// The join happens after leaving the monitor, so other synchronized calls are not held up
		// while the playback thread winds down.
		try {
			if (this.thread != null) {
				this.thread.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void run() {
		// payload length for each frame type in the header byte
		int[] frameSizes = new int[] { 12, 13, 15, 17, 19, 20,
				26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
		VoiceDecoder decoder = new VoiceCodec();
		decoder.initialize();
		// Holds one header byte plus a payload of at most 31 bytes, so 1024 is ample.
		byte[] frame = new byte[1024];
		DataInputStream in = new DataInputStream(this.input);
		try {
			if (this.listener != null) {
				this.listener.onStreamPlayStart();
			}

			this.track.play();
			int frameCount = 0;
			while (!this.stopRequested) {
				try {
					in.readFully(frame, 0, 1);
					// Bits 3 to 6 of the header pick the payload length; for example header 0x3C
					// gives (0x3C >> 3) & 15 = 7, so 31 more bytes are read.
					in.readFully(frame, 1,
							frameSizes[frame[0] >> 3 & 15]);
				} catch (EOFException e) {
					e.printStackTrace();
					break;
				}
				// Each frame decodes to 160 samples, which is 20 ms at 8000 Hz.
				short[] samples = new short[160];
				decoder.decode(frame, samples, 1);
				int written = 0;
				++frameCount;
				while (true) {
					// Write may queue fewer samples than asked; the loop repeats until all 160 are
					// in, and an error code drops the rest of the frame.
					int count = this.track.write(samples, written,
							160 - written);
					// A negative count is an error code from AudioTrack.write.
					if (count < 0) {
						break;
					}
					written += count;
					if (this.stopRequested) {
						break;
					}
					AudioProcessor processor = VoiceRecorder.audioProcessor;
					if (processor != null) {
						processor.flush();
					}
					// Head position is in sample frames, so dividing by the rate gives seconds;
					// 16000 frames at 8000 Hz report 2000 ms.
					float seconds = this.track.getPlaybackHeadPosition();
					seconds /= this.track.getPlaybackRate();
					if (this.listener != null) {
						this.listener.onStreamPlaying(seconds * 1000);
					}
					if (written == 160) {

						break;
					}
				}
			}
			this.track.flush();
			// wait until everything written has been played, giving up once the head stops moving
			float lastSeconds = -1;
			// With a 100 ms sleep per pass, the wait gives up after the head has stayed unchanged
			// for ten polls, about one second.
			int retries = 10;
			while (true) {
				if (this.stopRequested || retries <= 0) {
					break;
				}
				float seconds = this.track.getPlaybackHeadPosition();
				seconds /= this.track.getPlaybackRate();
				if (lastSeconds == seconds) {
					--retries;
				} else {
					lastSeconds = seconds;
				}
				if (this.listener != null) {
					this.listener.onStreamPlaying(seconds * 1000);
				}
				Thread.sleep(100);
				Log.d(StreamPlayer.TAG, "total frames " + (frameCount * 20) + ",  "
						+ seconds);
				// Playback is complete once the head reaches 20 ms per decoded frame; 50 frames
				// end the wait at 1000 ms.
				if (frameCount * 20 <= seconds * 1000) {
					break;
				}
			}
		} catch (Exception e) {
			// any playback error ends the session; it is logged and cleanup follows below
			e.printStackTrace();
		} finally {
			// Cleanup runs whether playback finished, was stopped or failed, and the listener
			// always gets onStreamPlayStop.
			decoder.release();
			try {
				if (this.track != null) {
					this.track.release();
					this.track = null;
				}
			} catch (Exception e) {
			}
			if (this.listener != null) {
				this.listener.onStreamPlayStop();
			}
			if (this.input != null) {
				try {
					this.input.close();
				} catch (IOException e) {
				}
			}
			// Clearing the singleton makes the next getInstance build a new player, since this
			// one's thread has already run.
			StreamPlayer.instance = null;
		}
	}
}
