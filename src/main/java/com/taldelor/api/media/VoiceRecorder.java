/*
 * Captures microphone audio at 8000 Hz in 160-sample frames on its own thread, encodes it and
 * hands each encoded chunk, with its duration, to a RecordListener. start spawns the thread that
 * executes run, and stop asks it to finish and joins it; run clears recordThread only at its very
 * end, so a new start before then is ignored. The Object setters and getters just hold values
 * callers read back, and run resets only timedOut among them. While recording on STREAM_SYSTEM it
 * shares activeCount and the saved volumes with PlayCenter, and the static audioProcessor it
 * creates is the one PlayCenter's loop flushes.
 */
package com.taldelor.api.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.taldelor.api.Taldelor;
import com.taldelor.api.utils.Log;

public class VoiceRecorder implements Runnable {

	private static int retryLimit = 12;

	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 160;
	private Thread recordThread;
	private AudioRecord recorder;
	/**
	 * Sum of 20 ms per encoded unit reported by the encoder in the current run; reset to 0 at each
	 * run.
	 */
	private long durationMs;
	private boolean running = false;
	/**
	 * Set by stopRecording so the read loop ends after the frame in progress; cleared again once
	 * the thread is joined.
	 */
	private boolean stopping = false;
	private RecordListener recordListener;
	/**
	 * Compared against durationMs after each encoded chunk; reaching it sets timedOut and ends the
	 * recording.
	 */
	private long maxDurationMs = -1;

	private long activeSinceMs = -1;

	/**
	 * Total encoded bytes; unlike durationMs, it is never reset between runs.
	 */
	private long encodedBytes;

	private Object timedOut = false;
	private Object sessionId = 0;
	private Object targetChanged = false;
	private boolean firstFrameSent = false;

	private static VoiceRecorder sInstance = new VoiceRecorder();

	private boolean processingEnabled = false;

	private int streamType;

	private int noiseLevel = 0;
	private float gain = 0;

	private Object target;
	private Object sender;
	private Object voiceMessage;
	private Object whineMode;
	private Object roomEntry;

	protected VoiceRecorder() {
	}

	public static VoiceRecorder getInstance() {
		return sInstance;
	}

	private void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	/**
	 * Acts only while running is set. Raising stopping and stopping the recorder makes the
	 * thread's read loop end, and join then waits until run has released everything and called
	 * onTalkStop. Exceptions from recorder.stop are ignored so that the join still happens.
	 */
	private void stopRecording(boolean abort) {
		synchronized (this) {
			if (running) {
				stopping = true;
				try {
					if (recorder != null) {
						recorder.stop();
					}
				} catch (Exception e) {
				}
				Thread thread = this.recordThread;
				if (thread != null) {
					try {
						thread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				stopping = false;
				running = false;
			}
		}
	}

	private void setActiveSinceMs(long activeSinceMs) {
		this.activeSinceMs = activeSinceMs;
	}

	private long getMaxDurationMs() {
		return maxDurationMs;
	}

	private int getNoiseLevel() {
		return noiseLevel;
	}

	private float getGain() {
		return gain;
	}

	private long getEncodedBytes() {
		return encodedBytes;
	}

	private long getActiveSinceMs() {
		return activeSinceMs;
	}

	private int streamType() {
		return streamType;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public void setNoiseLevel(int noiseLevel) {
		this.noiseLevel = noiseLevel;
	}

	public void setMaxDurationMs(long maxMs) {
		this.maxDurationMs = maxMs;
	}

	public void setListener(RecordListener listener) {
		this.recordListener = listener;
	}

	public void setTarget(Object extra) {
		this.target = extra;
	}

	public void setProcessingEnabled(boolean processingEnabled) {
		this.processingEnabled = processingEnabled;
	}

	/**
	 * Does nothing while recordThread is set, which lasts until run has fully finished, so
	 * recordings cannot overlap.
	 */
	public void start() {
		synchronized (this) {
			if (recordThread == null) {
				running = true;
				stopping = false;
				recordThread = new Thread(this);
				recordThread.start();
			}
		}
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public void setSender(Object extra) {
		this.sender = extra;
	}

	/**
	 * The monitor is reentrant, so taking it here and again in stopRecording is allowed.
	 */
	public void stop() {
		synchronized (this) {
			stopRecording(true);
		}
	}

	public void setVoiceMessage(Object extra) {
		this.voiceMessage = extra;
	}

	public void setWhineMode(Object extra) {
		this.whineMode = extra;
	}

	/**
	 * True before any start and again only after run's final line has cleared the thread.
	 */
	public boolean isStopped() {
		return recordThread == null;
	}

	public Object getTarget() {
		return target;
	}

	public void setTimedOut(Object flag) {
		timedOut = flag;
	}

	public Object getSender() {
		return sender;
	}

	public void setSessionId(Object sessionId) {
		this.sessionId = sessionId;
	}

	public Object getVoiceMessage() {
		return voiceMessage;
	}

	public void setRoomEntry(Object extra) {
		this.roomEntry = extra;
	}

	public Object getWhineMode() {
		return whineMode;
	}

	public void setTargetChanged(Object flag) {
		targetChanged = flag;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public Object getTimedOut() {
		return timedOut;
	}

	public boolean isAborted() {
		return false;
	}

	public Object getSessionId() {
		return sessionId;
	}

	public Object getRoomEntry() {
		return roomEntry;
	}

	public Object getTargetChanged() {
		return targetChanged;
	}

	private static String TAG = VoiceRecorder.class.getSimpleName();
	/**
	 * Static and shared with PlayCenter, which flushes it after each played frame; run creates it
	 * when absent and sets it back to null when finished.
	 */
	public static AudioProcessor audioProcessor;

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		boolean errorOut = false;
		Exception ex = null;
		// Counts down recorder start attempts; success sets it to 0 to leave the loop.
		int tryCount = 3;
		if (audioProcessor == null) {
			audioProcessor = new AudioProcessor();
			audioProcessor.initialize();
		}
		audioProcessor.start();
		// Up to three attempts. After three failures the read loop is skipped, but the listener
		// still gets onTalkStart and then onTalkStop with the last exception.
		while (tryCount > 0) {
			try {
				final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize * 8);
				Log.d(TAG, "recorder is " + recorder);
				recorder.startRecording();
				ex = null;
				errorOut = false;
				tryCount = 0;
			} catch (Exception e) {
				ex = e;
				e.printStackTrace();
				// Each failed attempt releases its partly built AudioRecord before the next try.
				if (recorder != null) {
					try {
						recorder.release();
					} catch (Exception e1) {
					}
				}
				tryCount--;
				errorOut = true;
				continue;
			}
		}

		if (recordListener != null) {
			recordListener.onTalkStart(this);
		}

		// noiseLevel and gain are read once here, so changes made after recording starts take
		// effect only on the next run.
		VoiceEncoder voiceEncoder = new VoiceEncoder();
		voiceEncoder.open();
		voiceEncoder.configure(noiseLevel, gain);

		Log.d(TAG, "开始录音");

		durationMs = 0;
		firstFrameSent = false;
		timedOut = false;

		// Performs the same first-user save and boost as PlayCenter.startSession. It runs even if
		// the recorder failed to start, matching the unconditional decrement after the loop.
		if (streamType == AudioManager.STREAM_SYSTEM) {
			synchronized (PlayCenter.activeCount) {
				if (PlayCenter.activeCount.getAndIncrement() == 0) {
					AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext().getContext()
							.getSystemService(Context.AUDIO_SERVICE);
					PlayCenter.savedMusicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
					PlayCenter.savedSystemVolume = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					manager.setStreamVolume(AudioManager.STREAM_SYSTEM, manager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			}
		}
		boolean inited = false;
		while (!errorOut) {
			byte[] outVoiceBuffer = new byte[1024];

			short[] frames = new short[FRAME_SIZE];
			short[] outFrames = new short[FRAME_SIZE];

			try {
				int readCount = recorder.read(frames, 0, frames.length);
				// errors before the first frame end the recording with an exception;
				// otherwise a non-positive read or a stop request ends it after this frame
				switch (readCount) {
				case AudioRecord.ERROR_INVALID_OPERATION:
				case AudioRecord.ERROR_BAD_VALUE:
					if (!inited) {
						ex = new Exception();
						errorOut = true;
					}
					break;
				default:
					if (readCount > 0 && !stopping) {
						break;
					}
					errorOut = true;
					break;
				}
				if (readCount > 0) {
					inited = true;
				}
				audioProcessor.process(frames, outFrames, processingEnabled);
				// The loop uses the returned array as [0] the number of 20 ms units produced and
				// [1] the bytes written to outVoiceBuffer. A count of 0 skips reporting, and
				// continue still re-checks errorOut, so a stop request ends the loop there too.
				// Example: {2, 40} adds 40 ms to durationMs and 40 to encodedBytes.
				short[] outframe = voiceEncoder.encode(frames, 0, outVoiceBuffer, FRAME_SIZE, 0, 0);
				if (outframe[0] == 0) {
					continue;
				}
				encodedBytes += outframe[1];
				durationMs += outframe[0] * 20;
				if (recordListener != null) {
					recordListener.onVoiceData(this, outVoiceBuffer, 0, outframe[1], outframe[0] * 20);
				}
				// Example: with maxDurationMs 60000, the chunk that brings durationMs to 60000 is
				// still reported, and then timedOut ends the loop.
				if (durationMs < maxDurationMs) {
					continue;
				}
				timedOut = true;
			} catch (Exception e) {
				e.printStackTrace();
				ex = e;
			}
			// Reached only after the duration limit or an exception; every other exit goes through
			// the while condition.
			break;
		}

		if (streamType == AudioManager.STREAM_SYSTEM) {
			synchronized (PlayCenter.activeCount) {
				// Restores the volumes only when this recording was the last counted user; while a
				// session still plays, the count stays above 0.
				if (PlayCenter.activeCount.getAndDecrement() == 1) {
					AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext().getContext()
							.getSystemService(Context.AUDIO_SERVICE);
					manager.setStreamVolume(AudioManager.STREAM_MUSIC, PlayCenter.savedMusicVolume,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					manager.setStreamVolume(AudioManager.STREAM_SYSTEM, PlayCenter.savedSystemVolume,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			}
		}

		synchronized (audioProcessor) {
			if (audioProcessor != null) {
				audioProcessor.stop();
				// Clearing the static field stops PlayCenter's flushes and makes the next run
				// build a fresh processor.
				audioProcessor = null;
			}
		}
		voiceEncoder.close();
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		Log.d(TAG, "停止录音");
		if (recordListener != null) {
			// ex holds the last start failure, the read error before the first frame, or an
			// exception from the loop, and is null after a normal stop.
			recordListener.onTalkStop(this, ex);
		}
		// recordThread is cleared last, so isStopped turns true only after cleanup and
		// onTalkStop.
		stopping = false;
		running = false;
		recordThread = null;
	}
}
