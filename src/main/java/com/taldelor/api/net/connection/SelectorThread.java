/*
 * Runs one NIO selector loop for a set of non-blocking socket connections keyed by "host:port".
 * Callers on other threads use send, which opens a connection on first use, queues the packet,
 * records requests that expect replies and wakes the selector. The loop completes connects, writes
 * queued packets when a channel is writable, and reads each message as a 7-byte header followed by
 * a body sized from that header. Replies are paired with their pending requests by command and
 * sequence and passed to the dispatcher, along with ControlMessage notices when connections open
 * and drop. The connection map is guarded by this object's monitor, and stop closes the selector
 * to end the loop.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.media.HeaderCodec;
import com.taldelor.api.net.MessageDispatcher;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.api.net.protocol.message.ControlMessage;
import com.taldelor.api.net.protocol.message.NotifyMessage;
import com.taldelor.api.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

public final class SelectorThread extends Thread {
	/**
	 * Shared by the loop and by callers of send, who call wakeup so a blocked select returns and
	 * sees new sessions or queued packets.
	 */
	private Selector selector;

	private MessageDispatcher dispatcher;

	/**
	 * Read and changed under this object's monitor, both by send callers through openConnection
	 * and by the loop.
	 */
	private HashMap<String, ConnectionSession> connections = new HashMap<String, ConnectionSession>();

	/**
	 * Given to each session as its session key and set on every received packet in handleMessage,
	 * along with sessionId.
	 */
	private byte[] token;

	private long sessionId;

	/**
	 * Runs each session's keep-alive task; disconnect purges cancelled tasks from it.
	 */
	private Timer timer;

	/**
	 * Set by stop; drop notices carry state 0 when it is true and 1 when it is false.
	 */
	private boolean paused = false;

	public SelectorThread(Selector selector, MessageDispatcher dispatcher, long sessionId, byte[] token, Timer timer) {
		this.dispatcher = dispatcher;
		this.sessionId = sessionId;
		this.token = token;
		this.selector = selector;
		this.timer = timer;
	}

	/**
	 * Uses the same key format as openConnection and disconnect, so host "example.org" and port
	 * 9000 give "example.org:9000"; re-entering the monitor from openConnection is allowed because
	 * Java locks are reentrant.
	 */
	private ConnectionSession findConnection(String host, int port) {
		synchronized (this) {
			return connections.get(host + ":" + port);
		}
	}

	/**
	 * Returns the mapped session, or maps a new one and starts a non-blocking connect that the
	 * loop later completes. When reconnecting an old session, that same object is reused and keeps
	 * its retry count. Returns null, with the key unmapped, if opening or connecting throws.
	 */
	private ConnectionSession openConnection(String host, int port, boolean reconnect,
			ConnectionSession old) {
		synchronized (this) {
			ConnectionSession session = null;

			// an existing connection is reused unless an old session is being reconnected
			if (!(reconnect && old != null)) {
				session = findConnection(host, port);
				if (session != null)
					return session;
			}

			String key = host + ":" + port;

			try {

				SocketChannel channel = SocketChannel.open();
				session = reconnect && old != null ? old : new ConnectionSession();
				// A reused session keeps its existing queue, so only a fresh session needs one.
				if (session.sendQueue == null)
					session.sendQueue = new LinkedBlockingQueue<Packet>();

				session.channel = channel;
				// a new channel starts reading at a packet header
				session.headBuffer.clear();
				session.inBuffer = session.headBuffer;
				session.readPkgHead = true;
				session.connection = new ChannelConnection(session);
				session.host = host;
				session.port = port;
				session.sessionKey = token;
				// A reconnect keeps the count that disconnect has already lowered, which bounds
				// the number of attempts.
				if (!reconnect)
					session.retriesLeft = ConnectionSession.RETRY_LIMIT;

				// Linger on with a zero timeout makes close drop unsent data and reset the
				// connection, instead of shutting it down gracefully.
				channel.socket().setSoLinger(true, 0);

				channel.socket().setSoTimeout(45000);

				// In non-blocking mode connect returns at once; finishConnect in the loop's
				// OP_CONNECT handling completes it.
				channel.configureBlocking(false);

				channel.connect(new InetSocketAddress(session.host.trim(),
						session.port));

				// The session is mapped before the connect completes, so the next pass of the loop
				// sees an unconnected channel and registers it.
				connections.put(host + ":" + port, session);

				selector.wakeup();
			} catch (Exception e) {
				e.printStackTrace();

				connections.remove(key);

				session = null;

			}

			return session;
		}
	}

	/**
	 * Flips a filled header buffer, decodes the 7-byte header and returns a packet from
	 * MessageFactory with a zeroed body of the stated size. It returns null when the header is
	 * invalid or the command is unknown, and the buffer is cleared in every case. The body size is
	 * the length field minus 2, so a field of 12 gives a 10-byte body.
	 */
	private static Packet readMessage(ByteBuffer b) {
		Packet packet = null;
		b.flip();

		byte[] pkg = new byte[7];
		b.get(pkg);
		int pkgSequence = HeaderCodec.readSequence(pkg);
		int pkgLen = HeaderCodec.readLength(pkg) - 2;
		int messageId = HeaderCodec.readCommand(pkg);
		byte typeid = pkg[0];
		if (!isValidHeader(typeid, pkgLen)) {
			b.clear();
			return null;
		}
		packet = MessageFactory.create(messageId);		
		if (packet != null)
			packet.decode(CommandType.values()[typeid], pkgLen, pkgSequence,
					new byte[pkgLen]);
		b.clear();
		return packet;
	}

	/**
	 * Rejects a type byte outside CommandType's ordinal range, because values()[typeid] would
	 * throw for it, and a negative body size, which new byte[] and ByteBuffer.allocate reject; a
	 * length field of 0 or 1 gives -2 or -1.
	 */
	private static boolean isValidHeader(byte typeid, int pkgLen) {
		return typeid >= 0 && typeid < CommandType.values().length && pkgLen >= 0;
	}

	private Selector getSelector() {
		return selector;
	}

	private MessageDispatcher getDispatcher() {
		return dispatcher;
	}

	private void setDispatcher(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	private void setSelector(Selector selector) {
		this.selector = selector;
	}

	/**
	 * Fails and dispatches every pending request with status 2, unmaps and closes the channel,
	 * reports the drop, replaces the keep-alive task and reconnects while retries remain. The
	 * queue and pending cleanup runs before the map check, so a second call for a session that is
	 * already unmapped clears them again but sends no second notice and makes no reconnect.
	 */
	private void disconnect(ConnectionSession session, Timer connectionTimer) {
		synchronized (this) {			
			session.sendQueue.clear();
			// requests still waiting for an answer are finished as failed and handed on
			synchronized (session.pendingRequests) {
				for (Packet request : session.pendingRequests.values()) {
					request.finish(2);
					dispatcher.dispatch(request);
				}
				session.pendingRequests.clear();
			}

			ConnectionSession removed = connections
					.remove(session.host + ":" + session.port);
			// a session no longer in the map was disconnected before
			if (removed == null)
				return;
			try {
				removed.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			ControlMessage conMsg = new ControlMessage();
			conMsg.setPort(removed.port);
			conMsg.setHost(removed.host);
			if (paused) {
				conMsg.setState(0);
			} else {
				conMsg.setState(1);
			}
			dispatcher.dispatch(conMsg);

			// A cancelled TimerTask cannot be scheduled again, so a fresh one is made for the next
			// successful connect; purge drops the cancelled task from the timer's queue.
			removed.keepAliveTask.cancel();
			removed.keepAliveTask = removed.new KeepAliveTask();
			connectionTimer.purge();
						
			// reconnect while retries are left
			if (removed.retriesLeft > 0) {
				// Each reconnect uses one retry and send resets the budget, so if RETRY_LIMIT were
				// 3, a dead host would get three attempts after its first drop, until new traffic
				// arrives.
				removed.retriesLeft--;
				openConnection(removed.host, removed.port, true, removed);
				selector.wakeup();
			}
		}
	}

	/**
	 * Does the same selection pass as run, step for step, without run's final cleanup.
	 */
	private void runSelector(Selector selector) {
		while (selector.isOpen()) {
			try {
				selector.select();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Iterator<SelectionKey> iter;
			synchronized (this) { // reg connection to selector
				for (Iterator<String> iterator = connections.keySet().iterator(); iterator
						.hasNext();) {
					ConnectionSession session = connections.get(iterator.next());

					if (!session.channel.isConnected()) {
						try {
							session.channel.register(selector,
									SelectionKey.OP_CONNECT).attach(session);
						} catch (ClosedChannelException e) {
							e.printStackTrace();

							disconnect(session, timer);
						}
					}
				}
			}

			for (SelectionKey k : selector.keys()) {
				ConnectionSession session = (ConnectionSession) k.attachment();
				if (session != null) {
					if (session.sendQueue.size() != 0) {
						k.interestOps(k.interestOps() | SelectionKey.OP_WRITE);
					}
				}
			}

			iter = selector.selectedKeys().iterator();

			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				iter.remove();
				ConnectionSession session = (ConnectionSession) key.attachment();

				try {
					SocketChannel channel = (SocketChannel) key.channel();

					if (key.isReadable()) {
						int ret = 0;
						try {
							ret = channel.read(session.inBuffer);
						} catch (IOException e) {
							e.printStackTrace();
							ret = -1;
						}

						if (ret < 0) {
							key.cancel();
							disconnect(session, timer);
							continue;
						} else if (ret == 0
								|| (session.inBuffer != null && session.inBuffer.hasRemaining())) {
							continue;
						} else {
							if (session.readPkgHead) {
								session.inBuffer.flip();

								byte[] pkg = new byte[7];
								session.inBuffer.get(pkg);
								int pkgSequence = HeaderCodec.readSequence(pkg);
								int pkgLen = HeaderCodec.readLength(pkg) - 2;
								int messageId = HeaderCodec.readCommand(pkg);
								byte typeid = pkg[0];
								if (!isValidHeader(typeid, pkgLen)) {
									session.inBuffer.clear();
									throw new IOException("invalid packet header");
								}

								session.packet = MessageFactory.create(messageId);
								if (session.packet != null)
									session.packet.decode(CommandType.values()[typeid],
											pkgLen, pkgSequence, new byte[pkgLen]);

								session.inBuffer.clear();
								session.inBuffer = (session.packet == null) ? ByteBuffer.allocate(pkgLen) : session.packet.getBuffer();

								session.readPkgHead = false;
							} else { // read body
								try {
									handleMessage(session, session.packet, session.inBuffer);
									session.packet = null;
									session.inBuffer = session.headBuffer;
									session.readPkgHead = true;
								} catch (Exception e) {
									e.printStackTrace();
									key.cancel();
									disconnect(session, timer);
									continue;
								}
							}
						}
					}// end isReadable
					
					if (key.isConnectable()) {
						try {
							if (channel.isConnectionPending()) {
								channel.finishConnect();
							}

							ControlMessage conMsg = new ControlMessage();
							conMsg.setHost(session.host);
							conMsg.setPort(session.port);
							conMsg.setState(-1);
							dispatcher.dispatch(conMsg);

							timer.scheduleAtFixedRate(session.keepAliveTask, 0,
									90000);

							// only read when connectted;
							key.interestOps(key.interestOps()
									| SelectionKey.OP_READ
									| SelectionKey.OP_WRITE);
							key.interestOps(key.interestOps()
									& ~SelectionKey.OP_CONNECT);

						} catch (Exception e) {
							e.printStackTrace();
							disconnect(session, timer);
							key.cancel();
							continue;
						}
					} // end isConnectable

					if (key.isWritable()) {
						Packet send = null;

						while ((send = session.sendQueue.poll()) != null) {
							try {
								session.connection.send(send);
								Log.d("",
										"send " + session.host.trim() + ":"
												+ session.port + " = " + send);
							} catch (Exception e) {
								e.printStackTrace();
								send.finish(2);
								dispatcher.dispatch(send);
								disconnect(session, timer);
								key.cancel();
								break;
							}
						}

						if (key.isValid())
							key.interestOps(key.interestOps()
									& (~SelectionKey.OP_WRITE));
					}// end isWritable
				} catch (Exception e) {
					key.cancel();
					disconnect(session, timer);
				}
			} // end while selectedkeys.iterator.hasnext
		}

	}


	/**
	 * Loops until the selector is closed, then closes every mapped channel and reports each one as
	 * dropped.
	 */
	@Override
	public final void run() {
		super.run();
		try {

			// stop closes the selector and ends this loop; select on a closed selector throws the
			// unchecked ClosedSelectorException, which leaves through the outer catch.
			while (selector.isOpen()) {
				try {
					selector.select();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Iterator<SelectionKey> iter;
				// Registers each unconnected channel for OP_CONNECT with its session attached; for
				// a channel that is already registered, register returns the existing key with its
				// interest set back to OP_CONNECT.
				synchronized (this) { // reg connection to selector
					for (Iterator<String> iterator = connections.keySet().iterator(); iterator
							.hasNext();) {
						ConnectionSession session = connections
								.get(iterator.next());

						if (!session.channel.isConnected()) {
							try {
								session.channel.register(selector,
										SelectionKey.OP_CONNECT).attach(session);
							} catch (ClosedChannelException e) {
								e.printStackTrace();

								disconnect(session, timer);
							}
						}
					}
				}

				// send only wakes the selector, so write interest is added here for any session
				// with queued packets.
				for (SelectionKey k : selector.keys()) {
					ConnectionSession session = (ConnectionSession) k
							.attachment();
					if (session != null) {
						if (session.sendQueue.size() != 0) {
							k.interestOps(k.interestOps()
									| SelectionKey.OP_WRITE);
						}
					}
				}

				iter = selector.selectedKeys().iterator();

				while (iter.hasNext()) {
					SelectionKey key = iter.next();
					// The selector never removes handled keys from the selected set, so without
					// this removal the same key would be handled again on the next pass.
					iter.remove();
					ConnectionSession session = (ConnectionSession) key
							.attachment();

					try {
						SocketChannel channel = (SocketChannel) key.channel();

						if (key.isReadable()) {
							int ret = 0;
							try {
								// inBuffer holds either the header buffer or the body buffer,
								// chosen by readPkgHead.
								ret = channel.read(session.inBuffer);
							} catch (IOException e) {
								e.printStackTrace();
								ret = -1;
							}

							// -1 means the peer closed the stream, and a read error is treated the
							// same way. A zero read, or a buffer not yet full, waits for more
							// data, so a header or body is processed only once its buffer is
							// completely filled.
							if (ret < 0) {
								key.cancel();
								disconnect(session, timer);
								continue;
							} else if (ret == 0
									|| (session.inBuffer != null && session.inBuffer
											.hasRemaining())) {
								continue;
							} else {
								// Header phase: create the packet and point inBuffer at a body
								// buffer sized from the header; an unknown command gets a
								// throwaway buffer of that size, so its body is still read off the
								// stream.
								if (session.readPkgHead) {
									session.inBuffer.flip();
									byte[] pkg = new byte[7];
									session.inBuffer.get(pkg);
									int pkgSequence = HeaderCodec.readSequence(pkg);
									int pkgLen = HeaderCodec.readLength(pkg) - 2;
									int messageId = HeaderCodec.readCommand(pkg);
									byte typeid = pkg[0];
									if (!isValidHeader(typeid, pkgLen)) {
										session.inBuffer.clear();
										// Reaches the outer catch, which cancels the key and
										// disconnects.
										throw new IOException("invalid packet header");
									}
									
									session.packet = MessageFactory.create(messageId);
									if (session.packet != null)
										session.packet.decode(
												CommandType.values()[typeid],
												pkgLen, pkgSequence,
												new byte[pkgLen]);									

									// This clears headBuffer before the switch, so the body phase
									// can point inBuffer back at it ready for the next header.
									session.inBuffer.clear();
									session.inBuffer = (session.packet == null) ? ByteBuffer
											.allocate(pkgLen)
											: session.packet.getBuffer();

									session.readPkgHead = false;
								} else { // read body
									try {
										handleMessage(session, session.packet,
												session.inBuffer);
										session.packet = null;
										session.inBuffer = session.headBuffer;
										session.readPkgHead = true;
									} catch (Exception e) {
										e.printStackTrace();
										key.cancel();
										disconnect(session, timer);
										continue;
									}
								}
							}
						}
						
						// Reports state -1 for a completed connect, starts the keep-alive at once
						// with a 90-second period, and swaps OP_CONNECT for read and write
						// interest.
						if (key.isConnectable()) {
							try {
								if (channel.isConnectionPending()) {
									channel.finishConnect();
								}

								ControlMessage conMsg = new ControlMessage();
								conMsg.setHost(session.host);
								conMsg.setPort(session.port);
								conMsg.setState(-1);
								dispatcher.dispatch(conMsg);

								timer.scheduleAtFixedRate(session.keepAliveTask, 0,
										90000);

								// only read when connectted;
								key.interestOps(key.interestOps()
										| SelectionKey.OP_READ
										| SelectionKey.OP_WRITE);
								key.interestOps(key.interestOps()
										& ~SelectionKey.OP_CONNECT);

							} catch (Exception e) {
								e.printStackTrace();
								disconnect(session, timer);
								key.cancel();
								continue;
							}
						} // end isConnectable

						if (key.isWritable()) {
							Packet send = null;

							// Drains the whole queue in one pass; a failed send finishes that
							// packet with status 2, dispatches it and drops the session.
							while ((send = session.sendQueue.poll()) != null) {
								try {
									session.connection.send(send);
									Log.d("",
											"send " + session.host.trim() + ":"
													+ session.port + " = " + send);
								} catch (Exception e) {
									e.printStackTrace();
									send.finish(2);
									dispatcher.dispatch(send);
									disconnect(session, timer);
									key.cancel();
									break;
								}
							}

							// Calling interestOps on a key that has been cancelled throws
							// CancelledKeyException, so the write bit is cleared only while the
							// key is valid.
							if (key.isValid())
								key.interestOps(key.interestOps()
										& (~SelectionKey.OP_WRITE));
						}// end isWritable
					} catch (Exception e) {
						key.cancel();
						disconnect(session, timer);
					}
				} // end while selectedkeys.iterator.hasnext
			}// end while main looper
		} catch (Exception e) {
			// the thread ends; the channels are closed and reported below
			e.printStackTrace();
		} finally {
			// Runs however the loop ends; the notice state matches disconnect, 0 after stop(false)
			// and 1 otherwise.
			try {
				Iterator<ConnectionSession> i = connections.values().iterator();
				while (i.hasNext()) {
					ConnectionSession s = i.next();
					if (s != null)
						try {
							s.channel.close();
						} catch (Exception e) {
						}
					ControlMessage conMsg = new ControlMessage();
					conMsg.setPort(s.port);
					conMsg.setHost(s.host);
					conMsg.setState(paused ? 0 : 1);
					dispatcher.dispatch(conMsg);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stamps a received packet with this thread's session id, token, host and port, finishes it,
	 * attaches the pending request whose command and sequence match, and dispatches it. A null
	 * packet from an unknown command and a NotifyMessage are both left undispatched. The result is
	 * false only for a NotifyMessage.
	 */
	private boolean handleMessage(ConnectionSession session, Packet packet, ByteBuffer buffer) throws Exception {
		boolean sendNext = true;

		if (packet == null) {
			// nothing to deliver
		} else if (packet instanceof NotifyMessage) {
			sendNext = false;
		} else {

			try {

				// Flips the filled body buffer so it is read from position 0.
				buffer.flip();
				packet.setSessionId(sessionId);
				packet.setToken(token);
				packet.setHost(session.host);
				packet.setPort(session.port);

				packet.finish();

			} catch (Exception e) {
				e.printStackTrace();
				// The packet is marked with status 4 before the rethrow; the read loop then
				// disconnects the session.
				packet.finish(4);
				throw e;
			}

			Packet request = null;

			synchronized (session.pendingRequests) {
				// The key has the same "command-sequence" form that send stores, so a reply with
				// request command 5 and sequence 12 looks up "5-12".
				request = session.pendingRequests.remove(packet.getRequestCommand() + "-" + packet.getSequence());
			}
			if (request != null) {
				packet.setRequest(request);
				request.finish(0);
			}
			packet.finish(0);
			dispatcher.dispatch(packet);
		}

		if (!sendNext) {
			return false;
		}

		return true;
	}// end handleMessage

	/**
	 * Opens the connection on first use, queues the packet and wakes the selector. A packet that
	 * expects a response is stored under "command-sequence" and finished with status 1 until a
	 * reply or a disconnect finishes it; any other packet is finished with 0 straight away. If no
	 * session can be opened, the packet is finished with 2 and dispatched at once.
	 */
	public final void send(String address, int port, Packet data) throws Exception {
		ConnectionSession session = openConnection(address, port, false, null);
		if (session != null) {
			// Every send restores the full retry budget for this connection.
			session.retriesLeft = ConnectionSession.RETRY_LIMIT;
			if (data.isResponseExpected()) {
				synchronized (session.pendingRequests) {
					session.pendingRequests.put(data.getCommand() + "-"
							+ data.getSequence(), data);
				}
				data.finish(1);
			} else {
				data.finish(0);
			}
			try {
				// The queue made in openConnection has no capacity bound, so put does not block
				// there.
				session.sendQueue.put(data);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("", "send write cmd");
			selector.wakeup();
		} else {
			data.finish(2);
			dispatcher.dispatch(data);
		}
	}

	/**
	 * false records a pause, so drop notices carry state 0, and true gives 1. Closing the selector
	 * ends run's loop, and run's finally block then closes every channel.
	 */
	public final void stop(boolean flag) {
		paused = !flag;
		if (selector != null) {
			try {
				selector.close();
				selector.wakeup();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
