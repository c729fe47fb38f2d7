/*
 * Plays incoming voice sessions on a single background thread. A caller registers a VoiceSession
 * under a chat id with startSession. It pushes encoded bytes with feedVoiceData, which splits them
 * into frames by their header byte and decodes each into 160 samples on that session's queue, and
 * closes the session with endSession, which appends a frame without samples. The run loop takes at
 * most one frame per session per pass and writes it to a track borrowed from TrackPool; on the end
 * frame it returns the track and posts onVoiceMessageEnd to the session's listeners. The session
 * methods notify lock after changing state, which wakes the loop, and on STREAM_SYSTEM activeCount
 * and the saved volumes are shared with VoiceRecorder so that the first user saves and adjusts the
 * volumes and the last restores them.
 */
package com.taldelor.api.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs as the player thread itself; callers reach it through getInstance, and queued frames only
 * play once this thread has been started.
 */
public final class PlayCenter extends Thread {
	private AbsContext context;
	private AbsBundle bundle;
	/**
	 * Stream used for created tracks, parsed as an integer from the bundle; only STREAM_SYSTEM
	 * also triggers the shared volume save and restore.
	 */
	private int streamType;

	/**
	 * Set by stopAllSessions and cleared by startSession, always under the queuesBySession lock;
	 * while set, feedVoiceData drops all data.
	 */
	private boolean stopped;

	/**
	 * Volumes captured when activeCount rises from 0 and written back when it falls to 0; -1 until
	 * the first capture.
	 */
	public static int savedMusicVolume = -1;
	public static int savedSystemVolume = -1;
	/**
	 * Shared count of active players and recordings on STREAM_SYSTEM, changed only inside
	 * synchronized (activeCount) so the check and the volume change happen together. Example: two
	 * sessions start, the count goes 0 to 2 and only the first saves volumes; each end decrements,
	 * and only the one that sees 1 restores them.
	 */
	public static AtomicInteger activeCount = new AtomicInteger();

	/**
	 * Sessions are HashMap keys, and equals and hashCode use only chatId, target, from and
	 * senderName. track and byteCount may change freely, but those four must not change while the
	 * session is in queuesBySession.
	 */
	public static final class VoiceSession {
		/**
		 * Read on the handler's thread by the start and end notifications; setListeners must run
		 * before startSession, which calls size() on it.
		 */
		ArrayList<TaldelorChatListener> listeners;
		public AudioTrack track;
		String senderName;
		String chatId;
		TaldelorTargetable target;
		TaldelorTargetable from;
		/**
		 * Grows by len + 13 on each feedVoiceData call and is logged when the session ends.
		 */
		public long byteCount;
		/**
		 * startSession and the end paths post listener callbacks through it, so it must be set
		 * before startSession.
		 */
		private AbsHandler handler;

		public void setHandler(AbsHandler handler) {
			this.handler = handler;
		}

		public void setListeners(ArrayList<TaldelorChatListener> listeners) {
			this.listeners = listeners;
		}

		public VoiceSession(String senderName, String chatId, TaldelorTargetable target, TaldelorTargetable from) {
			this.senderName = senderName;
			this.chatId = chatId;
			this.target = target;
			this.from = from;
		}

		@Override
		public int hashCode() {
			// Uses the same four fields as equals, each null counting as 0, so equal sessions land
			// in the same bucket.
			int result = 31 + (chatId == null ? 0 : chatId.hashCode());
			result = 31 * result + (target == null ? 0 : target.hashCode());
			result = 31 * result + (from == null ? 0 : from.hashCode());
			result = 31 * result + (senderName == null ? 0 : senderName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			VoiceSession other = (VoiceSession) obj;
			if (chatId == null) {
				if (other.chatId != null) {
					return false;
				}
			} else if (!chatId.equals(other.chatId)) {
				return false;
			}
			if (target == null) {
				if (other.target != null) {
					return false;
				}
			} else if (!target.equals(other.target)) {
				return false;
			}
			if (from == null) {
				if (other.from != null) {
					return false;
				}
			} else if (!from.equals(other.from)) {
				return false;
			}
			if (senderName == null) {
				if (other.senderName != null) {
					return false;
				}
			} else if (!senderName.equals(other.senderName)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Streaming 8000 Hz mono 16-bit track with four times the minimum buffer, on streamType as set
	 * by setBundle; both channel volumes start at full.
	 */
	AudioTrack createTrack() {
		Log.d("", "stream type : " + streamType);
		int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(streamType, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4, AudioTrack.MODE_STREAM);
		track.setStereoVolume(1.0f, 1.0f);
		return track;
	}

	/**
	 * Built during class loading, so the decoder is initialized before any caller can get the
	 * instance.
	 */
	private static PlayCenter instance = new PlayCenter();

	public static PlayCenter getInstance() {
		return instance;
	}

	/**
	 * Sums samples [0, length) of every frame from index start into one 160-sample array, so a
	 * frame length above 160 throws; returns true exactly when at least one frame lies at or after
	 * start.
	 */
	private static final boolean mixFrames(List<HeaderCodec> frames, int start) {
		int len = frames.size();
		short[] mixed = new short[160];
		boolean shouldWrite = false;
		for (int i = start; i < len; i++) {
			HeaderCodec frame = frames.get(i);
			int length = frame.length;
			for (int pos = 0; pos < length; pos++) {
				mixed[pos] += frame.samples[pos];
			}
			shouldWrite = true;
		}
		return shouldWrite;
	}

	/**
	 * Maps a chat id to its session; entries leave it through endSession, stopSessionsWithPrefix
	 * and stopAllSessions. Wherever both maps are locked, this one is always taken first.
	 */
	private Map<String, VoiceSession> sessionsById = new HashMap<String, VoiceSession>();
	/**
	 * Holds each session's decoded frames. The play loop drops a key only when it polls the end
	 * frame, so a session stays here after its chat id has left sessionsById until its remaining
	 * frames play, unless stopAllSessions clears the map.
	 */
	private Map<VoiceSession, LinkedBlockingQueue<HeaderCodec>> queuesBySession = new HashMap<VoiceSession, LinkedBlockingQueue<HeaderCodec>>();
	// encoded frame sizes, indexed by bits 3-6 of a frame's header byte
	private int[] frameSizes = new int[] { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
	/**
	 * silenced, muted and suspended each make the play loop discard frames instead of writing
	 * them, so playback skips ahead rather than pausing.
	 */
	private boolean silenced;
	private boolean muted;

	private AbsContext getContext() {
		return context;
	}

	private AbsBundle getBundle() {
		return bundle;
	}

	public void setBundle(AbsBundle bundle) {
		this.bundle = bundle;
		// Throws NumberFormatException if the value is missing or not an integer, leaving
		// streamType unchanged although bundle is already replaced.
		this.streamType = Integer.parseInt(bundle.getString("taldelor.app.streamType"));
	}

	public void setContext(AbsContext context) {
		this.context = context;
	}

	/**
	 * Instance field initializers run before this body, so decoder, declared further down, is
	 * already a VoiceCodec here.
	 */
	private PlayCenter() {
		super("playcenter");
		decoder.initialize();
	}

	private VoiceDecoder decoder = new VoiceCodec();
	/**
	 * Monitor the play loop waits on while every queue is empty; changes that may add or end work
	 * notify it.
	 */
	private Object lock = new Object();

	/**
	 * Ends one session. The chat id mapping goes at once, so later feedVoiceData calls for it are
	 * dropped, while frames already queued still play before the end frame; because the track is
	 * set to null here, the loop borrows another track for them. A chat id with no session returns
	 * without effect.
	 */
	public void endSession(String chatId) {
		VoiceSession session;
		synchronized (sessionsById) {
			synchronized (queuesBySession) {
				session = sessionsById.remove(chatId);
				if (session == null) {
					return;
				}
			}
		}
		TrackPool.getInstance().returnTrack(session.track);
		session.track = null;
		Log.f("消息日志", "收到语音 , 发送者 = " + new TaldelorUser(session.senderName) + " , 消息对象 = "
				+ session.from + " , 流量 = " + session.byteCount + " bytes");
		synchronized (queuesBySession) {
			LinkedBlockingQueue<HeaderCodec> queue = queuesBySession.get(session);
			// Without a queue no end frame is added, so the play loop posts no onVoiceMessageEnd
			// for this session.
			if (queue != null) {
				try {
					// a frame without samples marks the end of the session
					queue.put(new HeaderCodec(null, 0, 0));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Registers a session and normally starts its notification. If an equal session's end frame is
	 * still at the head of the queue, that frame is removed instead, so the earlier playback
	 * continues in the same queue with no new start callback and no second activeCount increment.
	 */
	public void startSession(String chatId, final VoiceSession session) {
		synchronized (sessionsById) {
			synchronized (queuesBySession) {
				stopped = false;
			}
			sessionsById.put(chatId, session);
		}
		synchronized (queuesBySession) {

			LinkedBlockingQueue<HeaderCodec> queue = queuesBySession.get(session);
			// An equal session (same four fields) that is still queued reuses its queue;
			// HashMap.put keeps the existing key object and replaces only the value.
			if (queue == null) {
				queue = new LinkedBlockingQueue<HeaderCodec>();
			}
			queuesBySession.put(session, queue);

			synchronized (queue) {
				// Peeking and polling under queuesBySession means the play loop, which polls under
				// that same lock, cannot take the end frame in between.
				HeaderCodec peeked = queue.peek();
				if (peeked != null && peeked.samples == null) {
					queue.poll();
				} else {
					if (streamType == AudioManager.STREAM_SYSTEM) {
						synchronized (activeCount) {
							if (activeCount.getAndIncrement() == 0) {
								AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext()
										.getContext().getSystemService(Context.AUDIO_SERVICE);
								savedMusicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
								savedSystemVolume = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);
								manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
								manager.setStreamVolume(AudioManager.STREAM_SYSTEM, manager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
										AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							}
						}
					}
					Log.d("", "start play " + session + " " + session.listeners.size());
					// Listeners run on the session's handler, and one that throws does not stop
					// the rest.
					session.handler.postAbs(new Runnable() {
						@Override
						public void run() {
							for (TaldelorChatListener listener : session.listeners) {
								try {
									listener.onReceiveVoiceMessage(session.chatId, session.senderName, session.target,
											session.from);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Splits len bytes from off into frames, each a header byte plus the encoded size the table
	 * gives for it, decodes each to 160 samples and queues it, then wakes the loop once. Data is
	 * dropped after stopAllSessions, for an unknown chat id, or when the queue head is already the
	 * end frame.
	 */
	public void feedVoiceData(String chatId, byte[] data, int off, int len) {
		VoiceSession session;
		synchronized (sessionsById) {
			synchronized (queuesBySession) {
				if (stopped) {
					return;
				}
			}
			session = sessionsById.get(chatId);
			if (session == null) {
				Log.d("", "no voice sessoin");
				return;
			}
		}
		// Counts len plus a fixed 13 bytes per call; for example, len 42 adds 55.
		session.byteCount += len + 4 + 2 + 7;
		LinkedBlockingQueue<HeaderCodec> queue;
		synchronized (queuesBySession) {
			queue = queuesBySession.get(session);
			// When no queue is registered one is created here, and this path skips the volume
			// adjustment and start callback that startSession does.
			if (queue == null) {
				queue = new LinkedBlockingQueue<HeaderCodec>();
				queuesBySession.put(session, queue);
			} else {
				HeaderCodec peeked = queue.peek();
				if (peeked != null && peeked.samples == null) {
					Log.d("", "voice queue end,dont receive more data");
					return;
				}
			}
		}

		try {
			int pos = off;
			while (pos < off + len) {
				short[] samples = new short[160];
				// (byte >> 3) & 0xf picks bits 3-6 and masks away sign extension, so the index is
				// always 0-15. Example: header 0x2C gives 44 >> 3 = 5, size 20, and the frame
				// spans 21 bytes with its header.
				int frameSize = frameSizes[(data[pos] >> 3) & 0xf];
				Log.d("", "hehe len " + frameSize);
				// Table entries of 0 copy only the header byte and still advance pos by one. A
				// frame running past the data throws in arraycopy; the catch below leaves earlier
				// frames queued but skips the notify.
				byte[] encodedData = new byte[frameSize + 1];
				System.arraycopy(data, pos, encodedData, 0, frameSize + 1);
				decoder.decode(encodedData, samples, 1);
				HeaderCodec frame = new HeaderCodec(samples, 0, samples.length);
				try {
					queue.put(frame);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pos += frameSize + 1;
			}
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSilenced(boolean silenced) {
		this.silenced = silenced;
	}

	/**
	 * This posts onVoiceMessageEnd for every queued session itself, returns its track, restores the
	 * volumes and empties both maps at once, so queued frames are never played. feedVoiceData drops
	 * data until the next startSession.
	 */
	public void stopAllSessions() {
		synchronized (sessionsById) {
			synchronized (queuesBySession) {
				// Each session still in queuesBySession gets its end callback here, including ones
				// whose chat id endSession already removed.
				for (final VoiceSession session : queuesBySession.keySet()) {
					TrackPool.getInstance().returnTrack(session.track);
					session.track = null;
					Log.d("", "stop play " + session);
					Log.f("消息日志", "收到语音 , 发送者 = " + new TaldelorUser(session.senderName) + " , 消息对象 = "
							+ session.from + " , 流量 = " + session.byteCount + " bytes");
					session.handler.postAbs(new Runnable() {
						@Override
						public void run() {
							for (TaldelorChatListener listener : session.listeners) {
								try {
									listener.onVoiceMessageEnd(session.chatId, session.senderName, session.target, session.from);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
				if (streamType == AudioManager.STREAM_SYSTEM) {
					synchronized (activeCount) {
						// Sets the count straight to 0 and restores the saved volumes once if it
						// was above 0, however many users were counted.
						if (activeCount.getAndSet(0) > 0) {
							AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext()
									.getContext().getSystemService(Context.AUDIO_SERVICE);
							manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume,
									AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							manager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume,
									AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						}
					}
				}
				stopped = true;
				sessionsById.clear();
				queuesBySession.clear();
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Ends every session whose chat id starts with prefix; an empty prefix matches all. Unlike
	 * endSession, it clears the queued frames first, so the end frame is the only item left and no
	 * further frame plays. The loop's next pass then restores the volumes and posts
	 * onVoiceMessageEnd.
	 */
	public void stopSessionsWithPrefix(String prefix) {
		ArrayList<VoiceSession> vss = new ArrayList<VoiceSession>();
		synchronized (sessionsById) {
			synchronized (queuesBySession) {
				// Removing through the iterator is what allows deletion while walking the key set;
				// calling Map.remove here would throw ConcurrentModificationException.
				Iterator<String> ids = sessionsById.keySet().iterator();
				while (ids.hasNext()) {
					String chatId = ids.next();
					if (chatId.startsWith(prefix)) {
						VoiceSession session = sessionsById.get(chatId);
						ids.remove();
						if (session != null) {
							vss.add(session);
						}
					}
				}
				for (VoiceSession vs : vss) {
					LinkedBlockingQueue<HeaderCodec> q = queuesBySession.get(vs);
					TrackPool.getInstance().returnTrack(vs.track);
					vs.track = null;
					if (q != null) {
						q.clear();
						try {
							q.put(new HeaderCodec(null, 0, 0));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d("", "found some voice, clear queue");
					}
				}
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private boolean suspended;

	private boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	private boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * Same pass as run, but the empty-queue wait has no timeout, so it resumes only on a notify.
	 */
	private void playLoop() {
		TrackPool pool = TrackPool.getInstance();
		loop: while (true) {
			Log.d("", "play run...");
			try {
				List<HeaderCodec> tmp = new ArrayList<HeaderCodec>();
				List<VoiceSession> vs = new ArrayList<VoiceSession>();
				boolean hasData = false;
				synchronized (queuesBySession) {
					Iterator<VoiceSession> iterator = queuesBySession.keySet().iterator();
					while (iterator.hasNext()) {
						final VoiceSession session = iterator.next();
						vs.add(session);
						HeaderCodec value = queuesBySession.get(session).poll();
						if (value != null && value.samples != null) {
							if (session.track == null) {
								session.track = pool.borrowTrack();
							}
							value.session = session;
							tmp.add(value);
							hasData = true;
						} else if (value != null && value.samples == null) {
							iterator.remove();
							pool.returnTrack(session.track);
							session.track = null;
							Log.d("", "stop play " + session + " ");
							if (streamType == AudioManager.STREAM_SYSTEM) {
								synchronized (activeCount) {
									if (activeCount.getAndDecrement() == 1) {
										AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext()
												.getContext().getSystemService(Context.AUDIO_SERVICE);
										manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume,
												AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
										manager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume,
												AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									}
								}
							}
							session.handler.postAbs(new Runnable() {
								@Override
								public void run() {
									for (TaldelorChatListener listener : session.listeners) {
										try {
											listener.onVoiceMessageEnd(session.chatId, session.senderName, session.target,
													session.from);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
				}
				if (!hasData) {
					for (VoiceSession v : vs) {
						if (v.track != null) {
							v.track.pause();
						}
					}
					Log.d("", "play stop...");
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.d("", "play resume...");
					continue loop;
				}
				int size = tmp.size();
				for (int i = 0; i < size; i++) {
					HeaderCodec headerCodec = tmp.get(i);
					AudioTrack track = headerCodec.session.track;
					if (track == null) {
						continue;
					}
					track.play();
					if (!silenced && !muted && !suspended) {
						int written = 0;
						while (true) {
							int count = track.write(headerCodec.samples, written, 160 - written);
							if (count < 0) {
								break;
							}
							written += count;
							if (written != 160) {
								continue;
							}
							break;
						}
						AudioProcessor ap = VoiceRecorder.audioProcessor;
						if (ap != null) {
							ap.flush();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each pass polls at most one frame from each queue and writes the frames one after another,
	 * each to its own session's track. Concurrent sessions therefore interleave in 160-sample
	 * steps (20 ms at 8000 Hz) rather than being mixed.
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		TrackPool pool = TrackPool.getInstance();
		loop: while (true) {
			Log.d("", "play run...");
			try {
				List<HeaderCodec> tmp = new ArrayList<HeaderCodec>();
				List<VoiceSession> vs = new ArrayList<VoiceSession>();
				boolean hasData = false;
				synchronized (queuesBySession) {
					Iterator<VoiceSession> iterator = queuesBySession.keySet().iterator();
					while (iterator.hasNext()) {
						final VoiceSession session = iterator.next();
						vs.add(session);
						// poll never blocks and returns null for an empty queue; that session then
						// contributes nothing this pass.
						HeaderCodec value = queuesBySession.get(session).poll();
						if (value != null && value.samples != null) {
							// A track is borrowed on the session's first sample frame, and again
							// after any path that returned it.
							if (session.track == null) {
								session.track = pool.borrowTrack();
							}
							value.session = session;
							tmp.add(value);
							hasData = true;
						} else if (value != null && value.samples == null) {
							// The end frame is the only way this loop drops a session: it returns
							// the track and, on STREAM_SYSTEM, restores the volumes when this was
							// the last counted user.
							iterator.remove();
							pool.returnTrack(session.track);
							session.track = null;
							Log.d("", "stop play " + session + " ");
							if (streamType == AudioManager.STREAM_SYSTEM) {
								synchronized (activeCount) {
									if (activeCount.getAndDecrement() == 1) {
										AudioManager manager = (AudioManager) Taldelor.getInstance().getApplicationContext()
												.getContext().getSystemService(Context.AUDIO_SERVICE);
										manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume,
												AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
										manager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume,
												AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									}
								}
							}
							session.handler.postAbs(new Runnable() {
								@Override
								public void run() {
									for (TaldelorChatListener listener : session.listeners) {
										try {
											listener.onVoiceMessageEnd(session.chatId, session.senderName, session.target,
													session.from);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
				}
				if (!hasData) {
					// Pauses every track still held so it idles while no frame arrives; play()
					// resumes it on the next frame.
					for (VoiceSession v : vs) {
						if (v.track != null) {
							v.track.pause();
						}
					}
					Log.d("", "play stop...");
					synchronized (lock) {
						try {
							// Timed: a notify between the scan above and this wait would be lost.
							lock.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.d("", "play resume...");
					continue loop;
				}
				int size = tmp.size();
				for (int i = 0; i < size; i++) {
					HeaderCodec headerCodec = tmp.get(i);
					// May be null when endSession or a stop method returned the track after the
					// scan above; that frame is then skipped.
					AudioTrack track = headerCodec.session.track;
					if (track == null) {
						continue;
					}
					// play() runs even when output is silenced, muted or suspended, keeping the
					// track started while its frames are discarded.
					track.play();
					if (!silenced && !muted && !suspended) {
						int written = 0;
						// write may accept fewer samples than requested, so this repeats until all
						// 160 are written; an error code drops the rest of the frame.
						while (true) {
							int count = track.write(headerCodec.samples, written, 160 - written);
							if (count < 0) {
								break;
							}
							written += count;
							if (written != 160) {
								continue;
							}
							break;
						}
						// After each written frame, the recorder's processor is flushed under its
						// own lock; it exists only while VoiceRecorder.run is active.
						AudioProcessor ap = VoiceRecorder.audioProcessor;
						if (ap != null) {
							ap.flush();
						}
					}
				}

			} catch (Exception e) {
				// Any Exception ends only the current pass, and the loop starts over.
				e.printStackTrace();
			}
		}
	}
}
