/*
 * Pool of AudioTracks from PlayCenter, capped at three idle plus borrowed, with one default track
 * handed out whenever the cap is reached or creation returns null. Returned tracks other than the
 * default are queued as idle, and five seconds after the latest return a handler thread releases
 * every idle track. All list and count changes happen under lock, and the default track is never
 * counted or queued.
 */
package com.taldelor.api.media;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.taldelor.api.utils.Log;

import java.util.LinkedList;

public final class TrackPool extends Thread {
	private static int maxTracks = 3;
	private static TrackPool instance;
	LinkedList<AudioTrack> idleTracks = new LinkedList<AudioTrack>();
	private AudioTrack defaultTrack;
	/**
	 * Kept equal to the length of idleTracks; each poll or addLast comes with a matching change
	 * here.
	 */
	int idleCount = 0;
	private int borrowedCount = 0;
	Object lock = new Object();
	private Handler gcHandler;

	static {
		instance = new TrackPool();
	}

	private TrackPool() {
		super("playcenter");
		defaultTrack = newTrack();
		HandlerThread thread = new HandlerThread("track-gc");
		thread.start();
		// releases idle tracks some time after they were returned
		gcHandler = new Handler(thread.getLooper()) {

			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Runs on the track-gc thread, so it takes the same lock as borrow and return
				// before draining the idle queue.
				synchronized (lock) {
					while (true) {
						AudioTrack track = idleTracks.poll();
						if (track == null) {
							break;
						}
						track.release();
						Log.d("", "xxxxrelease " + track);
						idleCount--;
					}
				}
			}

		};
	}

	public static TrackPool getInstance() {
		return TrackPool.instance;
	}

	private void releaseIdleTracks() {
		synchronized (lock) {
			while (true) {
				AudioTrack track = idleTracks.poll();
				if (track == null) {
					break;
				}
				track.release();
				Log.d("", "xxxxrelease " + track);
				idleCount--;
			}

		}
	}

	private boolean isDefaultTrack(AudioTrack track) {
		return track == defaultTrack;
	}

	private static AudioTrack newTrack() {
		return PlayCenter.getInstance().createTrack();
	}

	public final void returnTrack(AudioTrack track) {
		synchronized (lock) {
			if (track != null) {
				// The shared default track is not counted as borrowed, so returning it changes
				// nothing.
				if (isDefaultTrack(track)) {

					Log.d("", "xxxxback default " + track);
				} else {
					Log.d("", "xxxxback " + track);
					idleTracks.addLast(track);
					borrowedCount--;
					idleCount++;
					if (!gcHandler.hasMessages(0)) {
						gcHandler.sendEmptyMessageDelayed(0, 5000);
					} else {
						// Removing and resending restarts the five-second timer, so idle tracks
						// are released only after five seconds with no returns.
						gcHandler.removeMessages(0);
						gcHandler.sendEmptyMessageDelayed(0, 5000);
					}
				}
			}
		}
	}

	public final AudioTrack borrowTrack() {
		synchronized (lock) {
			// An idle track is reused first; a new one is created only when none is idle.
			AudioTrack track = idleTracks.poll();
			if (track == null) {
				// Example: with 0 idle and 3 borrowed, 3 > 3 fails and the caller gets the default
				// track.
				if (maxTracks > idleCount + borrowedCount) {
					track = PlayCenter.getInstance().createTrack();
					if (track == null) {
						Log.d("", "xxxxborrow default tracker " + track);
						// When creation fails, the caller shares the default track and the
						// borrowed count stays the same.
						track = defaultTrack;
					} else {
						Log.d("", "xxxxborrow tracker " + track);
						borrowedCount++;
					}
				} else {
					track = defaultTrack;
				}
			} else {
				borrowedCount++;
				idleCount--;
				Log.d("", "xxxxborrow tracker " + track);
			}
			return track;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

}
