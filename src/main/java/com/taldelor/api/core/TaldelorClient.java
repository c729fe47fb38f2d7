/*
 * Android client that keeps the listener lists for login, room, chat, group, user and server
 * events, and passes all of them except the server list to the TaldelorConnection it creates,
 * along with the entered-rooms table. The client adds itself as a room, login and internal
 * listener, so a login result leads to device registration and, on success, a sync. Voice talk
 * runs through the VoiceRecorder singleton. startTalkTo either starts recording at once or, for a
 * room, sends a voice-begin request and waits for onRequestMic. The recorder then calls back
 * onTalkStart, onVoiceData and onTalkStop, which stream packets or fill a voice message and notify
 * chat listeners on the handler. Group join, invite and reply requests are packed into
 * little-endian payload messages addressed to a user.
 */
package com.taldelor.api.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorCSListener;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRichTextMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.PlayCenter;
import com.taldelor.api.media.RecordListener;
import com.taldelor.api.media.StreamPlayer;
import com.taldelor.api.media.StreamPlayerListener;
import com.taldelor.api.media.VoiceRecorder;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.MessageDispatcher;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Messages.EnterRoomMessage;
import com.taldelor.api.net.Messages.GroupMessage;
import com.taldelor.api.net.Messages.LeaveRoomMessage;
import com.taldelor.api.net.Messages.RoomMessage;
import com.taldelor.api.net.Messages.RoomVoiceMessage;
import com.taldelor.api.net.Messages.ShortMessage;
import com.taldelor.api.net.Messages.UserListMessage;
import com.taldelor.api.net.Messages.VoiceBeginMessage;
import com.taldelor.api.net.Messages.VoiceEndMessage;
import com.taldelor.api.net.command.ChangeGroupOwnerCommand;
import com.taldelor.api.net.command.CreateGroupCommand;
import com.taldelor.api.net.command.DismissGroupCommand;
import com.taldelor.api.net.command.DownloadResCommand;
import com.taldelor.api.net.command.GetCustomerServiceCommand;
import com.taldelor.api.net.command.GetGroupDetailCommand;
import com.taldelor.api.net.command.GetGroupListCommand;
import com.taldelor.api.net.command.GetGroupUserListCommand;
import com.taldelor.api.net.command.GetHistoryMessageCommand;
import com.taldelor.api.net.command.GetOfflineMsgCommand;
import com.taldelor.api.net.command.GetRoomListCommand;
import com.taldelor.api.net.command.GetUserInfoCommand;
import com.taldelor.api.net.command.JoinGroupCommand;
import com.taldelor.api.net.command.KickUserCommand;
import com.taldelor.api.net.command.LeaveGroupCommand;
import com.taldelor.api.net.command.ModifyGroupInfoCommand;
import com.taldelor.api.net.command.ModifyUserInfoCommand;
import com.taldelor.api.net.command.ReportCommand;
import com.taldelor.api.net.command.SearchGroupCommand;
import com.taldelor.api.net.command.SyncCommand;
import com.taldelor.api.net.message.GroupPacketType;
import com.taldelor.api.net.message.MessageContentType;
import com.taldelor.api.net.message.PayloadMessage;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.StringUtil;
import com.taldelor.api.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the API over a TaldelorConnection for socket messages and an HTTP queue for commands. It
 * also listens for its own login, room and voice events. Talk state is kept in talking and
 * inRoomTalk together with the VoiceRecorder singleton.
 */
public final class TaldelorClient
  implements TaldelorAPI, TaldelorGroupListener, TaldelorLoginListener, TaldelorRoomListener, InternalListener, StreamPlayerListener, RecordListener
{
  /**
   * Receives play start, progress and stop from the StreamPlayer callbacks. Each startPlayStream
   * replaces it, and it may be null, which every callback checks.
   */
  private TaldelorStreamPlayListener streamListener;
  /**
   * Guarded by synchronized(this). It is true while a registration thread runs, and it stays true
   * once the stored flag shows this app key and user are already registered.
   */
  boolean registering = false;
  /**
   * Keyed by Long. This class only reads it, in getUserState, and hands the same table to the
   * connection in the constructor.
   */
  private Hashtable<Long, TaldelorConnection.RoomEntry> enteredRooms = new Hashtable();
  /**
   * Bytes counted for the current room talk. startTalkTo and onTalkStart reset it, each
   * sendVoicePacket result adds to it, and it is logged when the talk ends or the mic request
   * fails.
   */
  private long voiceFlow = 0L;
  /**
   * True from a successful startTalkTo until stopTalkInternal, onTalkStop or a failed mic reply
   * clears it. While it is true, startTalkTo refuses a second talk.
   */
  private boolean talking = false;
  /**
   * Records the kind of the last started talk and is not cleared when the talk ends. The recorder
   * callbacks and the timeout and target checks therefore pair it with talking or with the
   * recorder's state.
   */
  private boolean inRoomTalk = false;
  private ArrayList<TaldelorLoginListener> loginListeners = new ArrayList();
  ArrayList<TaldelorRoomListener> roomListeners = new ArrayList();
  ArrayList<TaldelorChatListener> chatListeners = new ArrayList();
  ArrayList<TaldelorGroupListener> groupListeners = new ArrayList();
  ArrayList<TaldelorUserListener> userListeners = new ArrayList();
  /**
   * Starts with this client only. No method here adds to it or removes from it afterwards.
   */
  private ArrayList<InternalListener> internalListeners = new ArrayList();
  ArrayList<TaldelorCSListener> serverListeners = new ArrayList();
  private AbsContext context;
  private AbsBundle bundle;
  private AbsHttpQueue httpQueue;
  /**
   * Holds the TaldelorConnection built in the constructor. Socket requests, login, logout, the
   * connected state and the self user id all go through it.
   */
  private MessageDispatcher connection;
  String appKey;
  String username;
  /**
   * Every chat-listener notification and the registration result are posted to this handler as
   * runnables.
   */
  AbsHandler handler;
  /**
   * Used only to hand to SyncCommand.start after a successful login.
   */
  private AbsHandler loginHandler;

  public TaldelorClient(AbsContext context, String appKey, String username, AbsBundle bundle, AbsHandler handler, AbsHttpQueue httpQueue, AbsHandler loginHandler)
  {
    // Self-registration happens before the connection is built, so this client is already in the
    // lists handed to it.
    this.internalListeners.add(this);
    addRoomListener(this);
    addLoginListener(this);
    this.context = context;
    this.bundle = bundle;
    this.httpQueue = httpQueue;
    this.connection = new TaldelorConnection(context, this, bundle, this.enteredRooms, this.loginListeners, this.roomListeners, this.chatListeners, this.userListeners, this.internalListeners, this.groupListeners, httpQueue, handler);

    this.appKey = appKey;
    this.username = username;
    this.handler = handler;
    this.loginHandler = loginHandler;
    // Integer.parseInt throws NumberFormatException if the bundle value is missing or not a
    // number, so construction fails before the recorder's stream type is set.
    int streamType = Integer.parseInt(bundle.getString("taldelor.app.streamType"));
    VoiceRecorder.getInstance().setStreamType(streamType);
  }

  /**
   * Returns the bytes counted toward voiceFlow: the payload plus 13 (6 + 4 + 3), e.g. len 320
   * gives 333. It returns 0 when entry is null and nothing is sent. durationMs is divided by 20 with
   * truncation, so 60 gives 3 and 19 gives 0.
   */
  private int sendVoicePacket(long sessionId, TaldelorConnection.RoomEntry entry, TaldelorRoom room, byte[] data, int start, int len, long durationMs) {
    if (room == null) {
      throw new InvalidParameterException("invalid room." + room);
    }
    int length = 0;
    if (entry != null) {
      RoomVoiceMessage roomVoiceMsg = (RoomVoiceMessage)MessageFactory.C2V_REQ_ROOM_SENDVOICE.create();
      roomVoiceMsg.setVoiceRoomId(Long.valueOf(room.getRoomID()));
      roomVoiceMsg.setVoice(entry.chatId, sessionId, (int)(durationMs / 20L), data, start, len);
      roomVoiceMsg.setTarget(entry.target);
      roomVoiceMsg.setSenderName(entry.senderName);
      this.connection.send(roomVoiceMsg);
      length = len + 6 + 4 + 3;
    }
    return length;
  }

  /**
   * Asks for the room mic, with the room as the message's extra. A null room throws before
   * anything is sent.
   */
  private void sendVoiceBegin(TaldelorRoom room) {
    if (room == null) {
      throw new InvalidParameterException("invalid room." + room);
    }
    VoiceBeginMessage beginVoiceMsg = (VoiceBeginMessage)MessageFactory.C2U_REQ_ROOM_VOICEBEGIN_API.create();
    beginVoiceMsg.setRoomId(room.getRoomID());
    beginVoiceMsg.setExtra(room);
    this.connection.send(beginVoiceMsg);
  }

  /**
   * A null session id is sent as 0, which is also the value startTalkTo stores until onRequestMic
   * supplies a real one.
   */
  private void sendVoiceEnd(TaldelorRoom room, Long sessionID) {
    if (room == null) {
      throw new InvalidParameterException("invalid room." + room);
    }
    VoiceEndMessage endVoiceMsg = (VoiceEndMessage)MessageFactory.C2U_REQ_ROOM_VOICEEND_API.create();
    endVoiceMsg.setEndInfo(room.getRoomID(), sessionID == null ? 0L : sessionID.longValue());
    endVoiceMsg.setExtra(room);
    this.connection.send(endVoiceMsg);
  }

  /**
   * Sets timedOut to the abort value before stopping, so onTalkStop reads it. The voice end message
   * is sent here only for a room talk whose recorder is already stopped, as while the mic request
   * is still pending, and only when not aborting. With a running recorder, onTalkStop sends it
   * instead.
   */
  private void stopTalkInternal(boolean abort) {
    VoiceRecorder.getInstance().setTimedOut(Boolean.valueOf(abort));
    if ((this.talking) && (this.inRoomTalk) && (VoiceRecorder.getInstance().isStopped()) && 
      (!abort)) {
      sendVoiceEnd((TaldelorRoom)VoiceRecorder.getInstance().getTarget(), (Long)VoiceRecorder.getInstance().getSessionId());
    }

    // The recorder is stopped even if it never started, as in a room talk still waiting for its
    // mic reply. talking is cleared here and again by onTalkStop.
    VoiceRecorder.getInstance().stop();
    this.talking = false;
  }

  /**
   * Joins the app key and username with no separator, e.g. "k1" and "bob" give "k1bob".
   */
  private String getUserKey() {
    return this.appKey + this.username;
  }

  private String getAndroidId() {
    // The "" prefix turns a null ANDROID_ID into the string "null" rather than passing null to the
    // URL encoder.
    return "" + Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  // Registers the device in the background unless it was already registered for this app key and user.
  private void registerMachineOnce()
  {
    // Check-and-set under the client's monitor, so two logins arriving together start at most one
    // registration.
    synchronized (this) {
      if (this.registering) {
        return;
      }
      this.registering = true;
    }
    final SharedPreferences sharedPreferences = this.context.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);
    // The stored flag is keyed "appKey-username", e.g. "k1-bob". When it is already true, no
    // thread starts and registering stays set, so every later call returns at the first check.
    boolean success = sharedPreferences.getBoolean(this.appKey + "-" + this.username, false);
    if (!success)
      new Thread(new Runnable() {
        public final void run() {
          final boolean registered = TaldelorClient.this.registerMachine();
          TaldelorClient.this.handler.postAbs(new Runnable() {
            public final void run() {
              if (registered) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(TaldelorClient.this.appKey + "-" + TaldelorClient.this.username, true);
                editor.commit();
              }
              // The flag is cleared whether or not registration worked, so a failed attempt is
              // retried on the next onLogin.
              synchronized (TaldelorClient.this) {
                TaldelorClient.this.registering = false;
              }
            }
          });
        }
      }).start();
  }

  /**
   * Sends one GET request and reports success only when the JSON response body has a status field
   * equal to 200. Any exception while building the URL, connecting, reading or parsing is caught
   * and turned into false.
   */
  final boolean registerMachine()
  {
    HttpURLConnection urlConn;
    try
    {
      // The base comes from the bundle key taldelor.register.url. Each query value is URL-encoded
      // as UTF-8, and the platform is fixed to android.
      URL url = new URL(this.bundle.getString("taldelor.register.url") + "/AppPortlet_V2/RegMachine?AppKey=" + URLEncoder.encode(this.appKey, "utf-8") + "&PhoneType=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&Platform=android" + "&SysVer=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8") + "&IMEI=" + URLEncoder.encode(getAndroidId(), "utf-8") + "&UID=" + URLEncoder.encode(this.username, "utf-8"));

      urlConn = (HttpURLConnection)url.openConnection();
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    try {
      urlConn.setRequestMethod("GET");
    } catch (ProtocolException e) {
      e.printStackTrace();
      return false;
    }
    try
    {
      // The whole body is collected in 1024-byte reads until read returns -1, then decoded and
      // parsed in one piece.
      InputStream in = urlConn.getInputStream();

      byte[] buffer = new byte[1024];
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while (true) {
        int len;
        try {
          len = in.read(buffer);
        } catch (IOException e2) {
          e2.printStackTrace();

          return false;
        }
        if (len == -1) {
          break;
        }
        bos.write(buffer, 0, len);
      }

      JSONObject resp = new JSONObject(StringUtil.getString(bos.toByteArray()));
      // A response without a status field throws JSONException, which the handler below also turns
      // into false.
      if (resp.getInt("status") != 200) {
        return false;
      }
      return true;
    } catch (IOException e1) {
      Log.e("", "" + e1.getMessage());

      return false;
    }
    catch (JSONException e) {
      e.printStackTrace();

      return false;
    }
    finally {
      // Runs after the read loop's returns and after both catch blocks, so the connection is
      // closed once the body has been read or has failed.
      urlConn.disconnect();
    }
  }

  /**
   * Forwards to the listener set by startPlayStream. With no listener the event is dropped.
   */
  @Override
  public final void onStreamPlayStart()
  {
    if (this.streamListener != null) {
      this.streamListener.onPlayStart();
    }
  }

  @Override
  public final void onStreamPlaying(float progress) {
    if (this.streamListener != null)
      this.streamListener.onPlaying(progress);
  }

  /**
   * Acts only on code 504 during an active room talk. It marks the recorder timed out and aborts,
   * so onTalkStop reports 504 and stopTalkInternal sends no voice end itself.
   */
  @Override
  public final void onTalkTimeout(int code)
  {
    if ((code == 504) && 
      (this.inRoomTalk) && (this.talking)) {
      VoiceRecorder.getInstance().setTimedOut(Boolean.valueOf(true));
      stopTalkInternal(true);
    }
  }

  /**
   * Acts only when the changed entry equals the recorder's current target during an active room
   * talk. The talk is then aborted, so stopTalkInternal itself sends no voice end for it.
   */
  @Override
  public final void onTalkTargetChanged(TaldelorConnection.RoomEntry target)
  {
    // Setting targetChanged makes onTalkStop report 304 for this talk.
    TaldelorTargetable targetable = (TaldelorTargetable)VoiceRecorder.getInstance().getTarget();
    if ((target != null) && (targetable != null) && 
      (this.inRoomTalk) && (this.talking) && (target.equals(targetable))) {
      VoiceRecorder.getInstance().setTargetChanged(Boolean.valueOf(true));
      stopTalkInternal(true);
    }
  }

  /**
   * Suspends PlayCenter for the length of the recording; onTalkStop lifts it. A room talk only
   * resets voiceFlow. A private talk builds the recorder's TaldelorVoiceMessage, which onVoiceData
   * fills.
   */
  @Override
  public final void onTalkStart(VoiceRecorder recorder)
  {
    PlayCenter.getInstance().setSuspended(true);

    if (this.inRoomTalk)
    {
      this.voiceFlow = 0L;
    }
    else
    {
      TaldelorTargetable targetable = (TaldelorTargetable)recorder.getTarget();
      TaldelorUser sender = (TaldelorUser)recorder.getSender();
      // The private voice message gets a random UUID as its id, the current time, the recorder's
      // target and the sender stored by startTalkTo.
      TaldelorVoiceMessage msg = new TaldelorVoiceMessage(UUID.randomUUID().toString(), TimeUtil.getCurrentTime(), targetable, sender);

      recorder.setVoiceMessage(msg);
      msg.setDuration(0L);
      msg.setVoiceData(new ByteArrayOutputStream());
    }

    // Target, mode and room flag are copied into finals before posting, so the runnable reports
    // this talk even if the recorder is reused before it runs.
    final TaldelorTargetable targetable = (TaldelorTargetable)recorder.getTarget();
    final WhineMode whineMode = (WhineMode)recorder.getWhineMode();
    final boolean inroom = this.inRoomTalk;
    this.handler.postAbs(new Runnable() {
      public final void run() {
        // Iterates over a copy, so listeners added or removed during a callback don't disturb this
        // round. An exception from one listener is printed and the rest are still called.
        Iterator<TaldelorChatListener> it = new ArrayList<TaldelorChatListener>(TaldelorClient.this.chatListeners).iterator();
        TaldelorChatListener listener;
        while (it.hasNext()) {
          listener = it.next();
          try {
            listener.onStartTalkTo(TaldelorClient.this.appKey, TaldelorClient.this.username, targetable, whineMode, inroom);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * Listeners get an error code chosen as follows. It is 600 when the recorder passed an
   * exception; otherwise 505 if aborted, 504 if timedOut is set, and 0 otherwise. A set targetChanged
   * replaces any of these with 304. All recorder state is read before posting, because startTalkTo
   * resets these values for the next talk.
   */
  @Override
  public final void onTalkStop(VoiceRecorder recorder, final Exception e)
  {
    // Lifts the suspension set in onTalkStart, whatever way the talk ended.
    PlayCenter.getInstance().setSuspended(false);

    if (this.inRoomTalk)
    {
      Log.f("消息日志", "发送语音数据 , 结果 = 抢麦成功 , 发送者 = " + new TaldelorUser(this.username) + " , 消息对象 = " + recorder.getTarget() + " , 流量 = " + this.voiceFlow + " bytes");

      // A room talk always sends its voice end here, with the session id that onRequestMic stored.
      // This covers timeouts and target changes, because a running recorder always reaches this
      // callback.
      sendVoiceEnd((TaldelorRoom)recorder.getTarget(), (Long)VoiceRecorder.getInstance().getSessionId());
    }
    // For a room talk the voice message is the null that startTalkTo stored, so listeners get null
    // there and a filled message only for private talk.
    final TaldelorVoiceMessage voiceMsg = (TaldelorVoiceMessage)recorder.getVoiceMessage();
    final TaldelorTargetable targetable = (TaldelorTargetable)recorder.getTarget();
    final WhineMode whineMode = (WhineMode)recorder.getWhineMode();
    final boolean inroom = this.inRoomTalk;
    final boolean timeout = ((Boolean)recorder.getTimedOut()).booleanValue();
    final long duration = recorder.getDurationMs();
    final boolean abort = recorder.isAborted();
    final boolean targetchanged = ((Boolean)recorder.getTargetChanged()).booleanValue();
    this.handler.postAbs(new Runnable() {
      public final void run() {
        int errorCode;
        if (e == null) {
          if (abort)
            errorCode = 505;
          else if (timeout)
            errorCode = 504;
          else
            errorCode = 0;
        }
        else {
          errorCode = 600;
        }
        int code = errorCode;
        if (targetchanged) code = 304;

        Iterator<TaldelorChatListener> it = new ArrayList<TaldelorChatListener>(TaldelorClient.this.chatListeners).iterator();
        TaldelorChatListener listener;
        while (it.hasNext()) {
          listener = it.next();
          try {
            listener.onStopTalkTo(TaldelorClient.this.appKey, TaldelorClient.this.username, targetable, whineMode, inroom, voiceMsg, duration, code);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
    // Cleared at once on the recorder's thread rather than in the posted runnable, so a new
    // startTalkTo can start as soon as the recorder reports stopped.
    this.talking = false;
  }

  @Override
  public final void onVoiceData(VoiceRecorder recorder, byte[] buffer, int offset, int size, long duration) {
    if (this.inRoomTalk) {
      TaldelorConnection.RoomEntry entry = (TaldelorConnection.RoomEntry)VoiceRecorder.getInstance().getRoomEntry();
      // The session id comes from onRequestMic; startTalkTo sets it to 0 until then.
      long sessionId = ((Long)recorder.getSessionId()).longValue();
      TaldelorRoom room = (TaldelorRoom)recorder.getTarget();
      if (room == null) {
        throw new InvalidParameterException("invalid room." + room);
      }
      // Each chunk is sent as its own packet. For example, a 320-byte chunk adds 333 to voiceFlow,
      // and with no room entry stored nothing is sent and 0 is added.
      int sent = sendVoicePacket(sessionId, entry, room, buffer, 0, size, duration);
      this.voiceFlow += sent;
    }
    else {
      TaldelorVoiceMessage voiceMsg = (TaldelorVoiceMessage)recorder.getVoiceMessage();
      // Private talk accumulates the audio and sums the chunk durations. For example, three 20 ms
      // chunks leave a duration of 60.
      voiceMsg.getVoiceData().write(buffer, 0, size);
      voiceMsg.setDuration(voiceMsg.getDuration() + duration);
    }
  }

  /**
   * Handles the reply to the voice-begin request. Code 0 starts recording and any other code ends
   * the pending talk. Both cases apply only while a room talk is still active, so a reply that
   * arrives after stopTalk is ignored.
   */
  @Override
  public final void onRequestMic(String appKey, String username, TaldelorRoom target, TaldelorConnection.RoomEntry entry, long sessionId, final int errorCode)
  {
    Log.d("", "request mic : " + errorCode);
    if (errorCode == 0) {
      if ((this.inRoomTalk) && (this.talking)) {
        // The entry and session id are stored before start, because onVoiceData reads them for
        // every packet.
        VoiceRecorder.getInstance().setRoomEntry(entry);
        VoiceRecorder.getInstance().setSessionId(Long.valueOf(sessionId));
        // Room recording runs with processing enabled. Private recording, started in startTalkTo,
        // runs with it disabled.
        VoiceRecorder.getInstance().setProcessingEnabled(true);
        VoiceRecorder.getInstance().setListener(this);
        VoiceRecorder.getInstance().start();
      }
    }
    else if ((this.inRoomTalk) && (this.talking)) {
      Log.f("消息日志", "发送语音数据 , 结果 = " + Log.codeToString(errorCode) + " , 发送者 = " + new TaldelorUser(username) + " , 消息对象 = " + target + " , 流量 = " + this.voiceFlow + " bytes");

      // Listeners are told directly here, with inRoom true, no message, zero duration and the code
      // from the reply. The appKey and username passed to them are this callback's parameters, not
      // the fields.
      VoiceRecorder.getInstance().stop();
      final TaldelorTargetable targetable = (TaldelorTargetable)VoiceRecorder.getInstance().getTarget();
      final WhineMode whineMode = (WhineMode)VoiceRecorder.getInstance().getWhineMode();
      this.handler.postAbs(new Runnable() {
        public final void run() {
          Iterator<TaldelorChatListener> it = new ArrayList<TaldelorChatListener>(TaldelorClient.this.chatListeners).iterator();
          TaldelorChatListener listener;
          while (it.hasNext()) {
            listener = it.next();
            try {
              listener.onStopTalkTo(appKey, username, targetable, whineMode, true, null, 0L, errorCode);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      });
      this.talking = false;
    }
  }

  /**
   * Null is ignored and a listener already present isn't added twice. All the add methods below
   * follow the same rule, each locking its own list.
   */
  @Override
  public final void addChatListener(TaldelorChatListener listener) {
    if (listener == null)
      return;
    synchronized (this.chatListeners) {
      if (!this.chatListeners.contains(listener))
        this.chatListeners.add(listener);
    }
  }

  @Override
  public final void addGroupListener(TaldelorGroupListener listener) {
    if (listener == null)
      return;
    synchronized (this.groupListeners) {
      if (!this.groupListeners.contains(listener))
        this.groupListeners.add(listener);
    }
  }

  @Override
  public final void addLoginListener(TaldelorLoginListener listener) {
    if (listener == null)
      return;
    synchronized (this.loginListeners) {
      if (!this.loginListeners.contains(listener))
        this.loginListeners.add(listener);
    }
  }

  @Override
  public final void addRoomListener(TaldelorRoomListener listener) {
    if (listener == null)
      return;
    synchronized (this.roomListeners) {
      if (!this.roomListeners.contains(listener))
        this.roomListeners.add(listener);
    }
  }

  @Override
  public final void addServerListener(TaldelorCSListener listener) {
    if (listener == null)
      return;
    synchronized (this.serverListeners) {
      if (!this.serverListeners.contains(listener))
        this.serverListeners.add(listener);
    }
  }

  @Override
  public final void addUserListener(TaldelorUserListener listener) {
    if (listener == null)
      return;
    synchronized (this.userListeners) {
      if (!this.userListeners.contains(listener))
        this.userListeners.add(listener);
    }
  }

  /**
   * Builds the payload as type byte, 8-byte group id, 1-byte name length, name, 2-byte reason
   * length, reason, all little-endian. For example, a 5-byte name and 10-byte reason give
   * 1+8+1+5+2+10 = 27 bytes, sent to the group owner as the target.
   */
  @Override
  public final void applyJoinGroup(TaldelorGroup group, String reason) {
    // Without an owner there is no target to address, so the call returns silently and sends
    // nothing.
    if (group.getOwner() == null) {
      return;
    }
    TaldelorUser groupOwner = group.getOwner();
    PayloadMessage payloadMsg = new PayloadMessage("", TimeUtil.getCurrentTime(), groupOwner, new TaldelorUser(this.username));

    // The payload is capped at 4096 bytes, and a longer name and reason make ByteBuffer throw
    // BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate(4096);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    buffer.put((byte)GroupPacketType.APPLY_JOIN_GROUP.ordinal());

    long groupId = 0L;
    try {
      // A non-numeric or null group id becomes IllegalArgumentException before anything is sent.
      groupId = Long.parseLong(group.getGroupId());
    } catch (Exception e) {
      throw new IllegalArgumentException("invalidate groupID");
    }
    buffer.putLong(groupId);

    byte[] groupName = StringUtil.getBytes(StringUtil.escapeNull(group.getGroupName()));
    // Only the low 8 bits of the name length are kept. For example, a 300-byte name is recorded as
    // length 44 while all 300 bytes are written.
    buffer.put((byte)groupName.length);
    buffer.put(groupName);

    byte[] applyReason = StringUtil.getBytes(StringUtil.escapeNull(reason));
    // Only the low 16 bits of the reason length are kept, since the length is stored as a short.
    buffer.putShort((short)applyReason.length);
    buffer.put(applyReason);

    // Flip sets the limit to the bytes written, so the copy below takes exactly the payload and
    // none of the unused capacity.
    buffer.flip();

    byte[] tmp = new byte[buffer.limit()];
    buffer.get(tmp);

    payloadMsg.setPayload(tmp);

    sendMessageToTarget(payloadMsg);
  }

  /**
   * Restores the PlayCenter muted flag that startPlayStream set, before telling the stream
   * listener.
   */
  @Override
  public final void onStreamPlayStop()
  {
    PlayCenter.getInstance().setMuted(false);

    if (this.streamListener != null)
      this.streamListener.onPlayStop();
  }

  /**
   * Like the other HTTP calls, this builds a command, prepares it, posts it to the queue and
   * returns the queue's future.
   */
  @Override
  public final TaldelorRequestFuture changeGroupOwner(TaldelorGroup group, TaldelorUser newOwner)
  {
    ChangeGroupOwnerCommand command = new ChangeGroupOwnerCommand(this);
    command.prepare(group, newOwner);

    // Posting and setFuture happen under the command's monitor, so code that synchronizes on the
    // command finds the future already attached.
    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.post(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final TaldelorRequestFuture createGroup(TaldelorGroup group, Bitmap picture)
  {
    CreateGroupCommand command = new CreateGroupCommand(this);
    command.prepare(group, picture);

    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.post(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final TaldelorRequestFuture dismissGroup(TaldelorGroup group)
  {
    DismissGroupCommand command = new DismissGroupCommand(this);
    command.prepare(group);

    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.post(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final TaldelorRequestFuture downloadRes(String url, String path, TaldelorProgressListener listener)
    throws IOException
  {
    // An empty or null URL throws IOException before any command is created.
    if (StringUtil.isEmpty(url)) {
      throw new IOException("downloadUrl is null");
    }
    DownloadResCommand command = new DownloadResCommand(this.appKey, this.username, url, path, listener) {
    };
    synchronized (command) {
      // Download, customer-service, history, offline, user-info, user-edit, group-edit and report
      // commands go through postInqueue. The other commands use post.
      TaldelorRequestFuture future = this.httpQueue.postInqueue(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final void enableFilter(TaldelorTargetType type, boolean enable)
  {
    // Each target type has its own flag, stored under the enum name, e.g. "TALDELOR_ROOM". A null
    // type changes nothing.
    Context appContext = this.context.getContext();
    if (type == null) {
      return;
    }
    SharedPreferences.Editor editor = appContext.getSharedPreferences("taldelor_keywords_filter", Context.MODE_PRIVATE).edit();

    editor.putBoolean(type.name(), enable);
    editor.commit();
  }

  @Override
  public final void enterRoom(TaldelorRoom room)
  {
    // Room ids of 0 or below are rejected. The reply can find the room through the RoomEntry
    // extra, which carries only the room.
    if ((room == null) || (room.getRoomID() <= 0L)) {
      throw new InvalidParameterException("invalid room." + room);
    }
    EnterRoomMessage message = (EnterRoomMessage)MessageFactory.C2U_REQ_ENTER_ROOM_API.create();
    message.setRoomId(room.getRoomID());
    TaldelorConnection.RoomEntry roomInfo = new TaldelorConnection.RoomEntry();
    roomInfo.room = room;
    message.setExtra(roomInfo);
    this.connection.send(message);
  }

  @Override
  public final String getAppKey()
  {
    return this.appKey;
  }

  @Override
  public final TaldelorRequestFuture getCustomerService(String service)
  {
    GetCustomerServiceCommand command = new GetCustomerServiceCommand(this, service);
    command.prepare(this.appKey, this.username, "", service);
    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.postInqueue(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final TaldelorRequestFuture getGroupDetail(TaldelorGroup group)
  {
    GetGroupDetailCommand command = new GetGroupDetailCommand(this);
    command.prepare(group);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture getGroupList()
  {
    GetGroupListCommand command = new GetGroupListCommand(this);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture getGroupUserList(TaldelorGroup group, int pageIndex)
  {
    // Negative pages throw. The page is given both to the constructor and to prepare.
    if (pageIndex < 0) {
      throw new IllegalArgumentException("invalid pageNum." + pageIndex);
    }
    GetGroupUserListCommand command = new GetGroupUserListCommand(this, pageIndex);
    command.prepare(pageIndex, group);
    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, String condition, int pageSize, boolean onlyLocal)
  {
    // Null is rejected explicitly, with a NullPointerException whose message names the type.
    if (target == null) {
      throw new NullPointerException("TaldelorTargetable is null");
    }
    GetHistoryMessageCommand command = new GetHistoryMessageCommand(this, target, condition, onlyLocal);
    command.prepare(this.context, target, condition, pageSize, onlyLocal, this.bundle);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.postInqueue(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture getOfflineMsg(TaldelorTargetType targetType, String condition, int pageSize)
  {
    GetOfflineMsgCommand command = new GetOfflineMsgCommand(this);
    // Besides the query, the command receives the handler, the group listener list and the user
    // identity.
    command.prepare(this.context, targetType, condition, pageSize, this.bundle, this.handler, this.groupListeners, this.appKey, this.username);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.postInqueue(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture getRoomList(int pageIndex)
  {
    // Negative pages throw before any command is built.
    if (pageIndex < 0) {
      throw new IllegalArgumentException("invalid pageNum." + pageIndex);
    }
    GetRoomListCommand command = new GetRoomListCommand(this, this.username, pageIndex);
    // The page index is multiplied by 16 by shifting. For example, page 3 gives 48 and page 0
    // gives 0.
    command.prepare(pageIndex << 4);
    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final void getRoomUserList(TaldelorRoom room, int pageIndex)
  {
    // A room id of 0 passes here, unlike in enterRoom and leaveRoom, which require a positive id.
    if ((room == null) || (room.getRoomID() < 0L))
      throw new IllegalArgumentException("invalid room." + room);
    if (pageIndex < 0) {
      throw new IllegalArgumentException("invalid pageNum." + pageIndex);
    }

    UserListMessage message = (UserListMessage)MessageFactory.C2U_REQ_USER_LIST_API.create();

    // The page is sent as one byte, so only its low 8 bits are kept. For example, 200 is sent as
    // -56.
    message.setQuery(room.getRoomID(), (byte)pageIndex);
    // The room and page ride along as the extra under the keys "room" and "page".
    HashMap param = new HashMap();
    param.put("room", room);
    param.put("page", Integer.valueOf(pageIndex));
    message.setExtra(param);
    this.connection.send(message);
  }

  @Override
  public final TaldelorRequestFuture getUserInfo(TaldelorUser user)
  {
    if (user == null) {
      throw new IllegalArgumentException("invalid user." + user);
    }
    GetUserInfoCommand command = new GetUserInfoCommand(this, this.httpQueue);
    command.prepare(user);
    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.postInqueue(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final Object getUserState(String key)
  {
    // For "taldelor_entered_rooms", returns a new list of rooms collected under the table's lock. For
    // "taldelor_self_userid", returns the self user id as a Long. Any other key gives null.
    if ("taldelor_entered_rooms".equals(key)) {
      // Hashtable's own methods lock the table, so holding its monitor keeps writers out while the
      // enumeration runs.
      synchronized (this.enteredRooms) {
        Enumeration enums = this.enteredRooms.elements();
        List result = new ArrayList();
        while (enums.hasMoreElements()) {
          TaldelorConnection.RoomEntry element = (TaldelorConnection.RoomEntry)enums.nextElement();
          result.add(element.room);
        }
        return result;
      }
    }
    return "taldelor_self_userid".equals(key) ? Long.valueOf(this.connection.getSelfUserId()) : null;
  }

  @Override
  public final String getUsername()
  {
    return this.username;
  }

  /**
   * Sends one invitation payload per user, addressed to that user, with the same layout as
   * applyJoinGroup but the invite packet type. An empty list sends nothing.
   */
  @Override
  public final void inviteUserToGroup(TaldelorGroup group, List<TaldelorUser> users, String reason)
  {
    for (TaldelorUser user : users) {
      PayloadMessage payloadMsg = new PayloadMessage("", TimeUtil.getCurrentTime(), user, new TaldelorUser(this.username));

      ByteBuffer buffer = ByteBuffer.allocate(4096);
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      buffer.put((byte)GroupPacketType.ENT_GROUP_INVITE.ordinal());

      long groupId = 0L;
      try {
        // The id is parsed again for each user. A bad id throws on the first pass, before any
        // invitation is sent.
        groupId = Long.parseLong(group.getGroupId());
      } catch (Exception e) {
        throw new IllegalArgumentException("invalidate groupID");
      }
      buffer.putLong(groupId);

      byte[] groupName = StringUtil.getBytes(StringUtil.escapeNull(group.getGroupName()));
      buffer.put((byte)groupName.length);
      buffer.put(groupName);

      byte[] applyReason = StringUtil.getBytes(StringUtil.escapeNull(reason));
      buffer.putShort((short)applyReason.length);
      buffer.put(applyReason);

      buffer.flip();
      byte[] tmp = new byte[buffer.limit()];
      buffer.get(tmp);

      payloadMsg.setPayload(tmp);

      sendMessageToTarget(payloadMsg);
    }
  }

  @Override
  public final boolean isOnline() {
    return this.connection.isConnected();
  }

  /**
   * Posts a join command; the group isn't checked here.
   */
  @Override
  public final TaldelorRequestFuture joinGroup(TaldelorGroup group)
  {
    JoinGroupCommand command = new JoinGroupCommand(this);
    command.prepare(group);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture kickUser(TaldelorGroup group, TaldelorUser user)
  {
    KickUserCommand command = new KickUserCommand(this);
    command.prepare(group, user);

    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.post(command);
      command.setFuture(future);
      return future;
    }
  }

  @Override
  public final TaldelorRequestFuture leaveGroup(TaldelorGroup group)
  {
    LeaveGroupCommand command = new LeaveGroupCommand(this);
    command.prepare(group);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  /**
   * Same checks and extra as enterRoom, with a leave request instead.
   */
  @Override
  public final void leaveRoom(TaldelorRoom room) {
    if ((room == null) || (room.getRoomID() <= 0L)) {
      throw new InvalidParameterException("invalid room." + room);
    }
    LeaveRoomMessage message = (LeaveRoomMessage)MessageFactory.C2U_REQ_LEAVE_ROOM_API.create();
    message.setRoomId(room.getRoomID());
    TaldelorConnection.RoomEntry roomInfo = new TaldelorConnection.RoomEntry();
    roomInfo.room = room;
    message.setExtra(roomInfo);
    this.connection.send(message);
  }

  /**
   * Login and logout are handled entirely by the connection. Their results reach this client
   * through onLogin and onLogout.
   */
  @Override
  public final void login(String password) {
    this.connection.login(password);
  }

  @Override
  public final void logout() {
    this.connection.logout();
  }

  @Override
  public final TaldelorRequestFuture modifyGroupInfo(TaldelorGroup group, Bitmap picture)
  {
    ModifyGroupInfoCommand command = new ModifyGroupInfoCommand(this);
    command.prepare(group, picture);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.postInqueue(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap picture)
  {
    // Only the logged-in user's own record may be changed. A user whose username is null throws
    // NullPointerException from equals.
    if ((user == null) || (!user.getUsername().equals(this.username))) {
      throw new IllegalArgumentException("invalid user." + user);
    }
    ModifyUserInfoCommand command = new ModifyUserInfoCommand(this);
    command.prepare(user, picture);

    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.postInqueue(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  /**
   * Apart from onLogin, the group, room and login callbacks in this class have empty bodies.
   */
  @Override
  public final void onApplyJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser applicant, String reason)
  {
  }

  @Override
  public final void onChangeGroupOwner(String appKey, String username, TaldelorGroup group, TaldelorUser newOwner, int errorCode)
  {
  }

  @Override
  public final void onCreateGroup(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onDismissGroup(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onEnterRoom(String appKey, String username, TaldelorRoom room, String chatID, int errorCode)
  {
  }

  @Override
  public final void onGetGroupDetail(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onGetGroupList(String appKey, String username, List<TaldelorGroup> groups, int errorCode)
  {
  }

  @Override
  public final void onGetGroupUserList(String appKey, String username, TaldelorGroup group, List<TaldelorUser> users, int pageIndex, int errorCode)
  {
  }

  @Override
  public final void onGetRoomList(String appKey, String username, int pageIndex, List<TaldelorRoom> rooms, int errorCode)
  {
  }

  @Override
  public final void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int pageIndex, List<TaldelorUser> users, int errorCode)
  {
  }

  @Override
  public final void onGroupDismissedByUser(String appKey, String username, TaldelorGroup group, TaldelorUser admin)
  {
  }

  @Override
  public final void onJoinGroup(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onKickUser(String appKey, String username, TaldelorGroup group, TaldelorUser user, int errorCode)
  {
  }

  @Override
  public final void onLeaveGroup(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onLeaveRoom(String appKey, String username, TaldelorRoom room, int errorCode)
  {
  }

  /**
   * Device registration is attempted on every login result, even a failed one. The sync starts
   * only when errorCode is 0.
   */
  @Override
  public final void onLogin(String appKey, String username, int errorCode)
  {
    registerMachineOnce();
    if (errorCode != 0) {
      return;
    }
    SyncCommand.start(this.context.getContext(), this.httpQueue, this.loginHandler);
  }

  @Override
  public final void onLogout(String appKey, String username, int errorCode)
  {
  }

  @Override
  public final void onModifyGroup(String appKey, String username, TaldelorGroup group, int errorCode)
  {
  }

  @Override
  public final void onReceiveGroupInvite(String appKey, String username, TaldelorGroup group, TaldelorUser inviter, String reason)
  {
  }

  @Override
  public final void onRespApplyJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser taker, boolean applicantJoin, String reason)
  {
  }

  @Override
  public final void onSearchGroup(String appKey, String username, List<TaldelorGroup> groups, int errorCode)
  {
  }

  @Override
  public final void onUserJoinGroup(String appKey, String username, TaldelorGroup group, TaldelorUser beinvited)
  {
  }

  @Override
  public final void onUserKickedFromGroupByUser(String appKey, String username, TaldelorGroup group, TaldelorUser beKicked, TaldelorUser admin)
  {
  }

  @Override
  public final void onUserLeaveGroup(String appKey, String username, TaldelorGroup group, TaldelorUser leaver)
  {
  }

  /**
   * Leaves the chat list empty. The client itself is never a chat listener.
   */
  @Override
  public final void removeAllChatListener() {
    synchronized (this.chatListeners) {
      this.chatListeners.clear();
    }
  }

  /**
   * Clears the list and then adds this client back, so after this call the client is a group
   * listener even though the constructor never adds it to this list. The nested lock on the same
   * list is reentrant and doesn't block.
   */
  @Override
  public final void removeAllGroupListener() {
    synchronized (this.groupListeners) {
      this.groupListeners.clear();
      addGroupListener(this);
    }
  }

  /**
   * The client is added back, so later login results still trigger registration and sync.
   */
  @Override
  public final void removeAllLoginListener() {
    synchronized (this.loginListeners) {
      this.loginListeners.clear();
      addLoginListener(this);
    }
  }

  /**
   * The client is added back, so it keeps getting room events after the list is cleared.
   */
  @Override
  public final void removeAllRoomListener() {
    synchronized (this.roomListeners) {
      this.roomListeners.clear();
      addRoomListener(this);
    }
  }

  /**
   * Both the server and user lists are left fully empty.
   */
  @Override
  public final void removeAllServerListener() {
    synchronized (this.serverListeners) {
      this.serverListeners.clear();
    }
  }

  @Override
  public final void removeAllUserListener() {
    synchronized (this.userListeners) {
      this.userListeners.clear();
    }
  }

  /**
   * Null is ignored and a listener not in the list is a no-op. Since add rejects duplicates, one
   * removal is enough.
   */
  @Override
  public final void removeChatListener(TaldelorChatListener listener) {
    if (listener == null)
      return;
    synchronized (this.chatListeners) {
      this.chatListeners.remove(listener);
    }
  }

  @Override
  public final void removeGroupListener(TaldelorGroupListener listener) {
    if (listener == null)
      return;
    synchronized (this.groupListeners) {
      this.groupListeners.remove(listener);
    }
  }

  @Override
  public final void removeLoginListener(TaldelorLoginListener listener) {
    if (listener == null)
      return;
    synchronized (this.loginListeners) {
      this.loginListeners.remove(listener);
    }
  }

  @Override
  public final void removeRoomListener(TaldelorRoomListener listener) {
    if (listener == null)
      return;
    synchronized (this.roomListeners) {
      this.roomListeners.remove(listener);
    }
  }

  @Override
  public final void removeServerListener(TaldelorCSListener listener) {
    if (listener == null)
      return;
    synchronized (this.serverListeners) {
      this.serverListeners.remove(listener);
    }
  }

  @Override
  public final void removeUserListener(TaldelorUserListener listener) {
    if (listener == null)
      return;
    synchronized (this.userListeners) {
      this.userListeners.remove(listener);
    }
  }

  /**
   * Reports a user over one of their messages. The message's sender must be the reported user, and
   * the content sent with the report depends on the message class.
   */
  @Override
  public final TaldelorRequestFuture report(TaldelorUser reportTarget, int category, String reason, TaldelorMessage message)
  {
    // A null reportTarget throws NullPointerException from getUsername. An empty username or a
    // null message throws with the message given here.
    if ((StringUtil.isEmpty(reportTarget.getUsername())) || (message == null)) {
      throw new NullPointerException("reportTarget's username is null");
    }
    reason = StringUtil.escapeNull(reason);
    ReportCommand command = new ReportCommand(this, reportTarget);
    if (message.getSender() == null)
      throw new IllegalArgumentException("message dont include sender");
    if (!message.getSender().getUsername().equals(reportTarget.getUsername())) {
      throw new IllegalArgumentException("message sender's username dont match reportTarget's username");
    }
    // Text sends its text, voice and image send their download URL, and rich text sends its rich
    // text as a String. Each comes with the matching content-type ordinal and the message's record
    // id.
    if ((message instanceof TaldelorTextMessage))
      command.prepare(category, reason, MessageContentType.EMT_TEXT.ordinal(), ((TaldelorTextMessage)message).getText(), reportTarget.getUsername(), message.getRecordID());
    else if ((message instanceof TaldelorVoiceMessage))
      command.prepare(category, reason, MessageContentType.EMT_VOICEFILE_EX.ordinal(), ((TaldelorVoiceMessage)message).getDownloadUrl(), reportTarget.getUsername(), message.getRecordID());
    else if ((message instanceof TaldelorImageMessage))
      command.prepare(category, reason, MessageContentType.EMT_PICEX.ordinal(), ((TaldelorImageMessage)message).getDownloadUrl(), reportTarget.getUsername(), message.getRecordID());
    else if ((message instanceof TaldelorRichTextMessage)) {
      command.prepare(category, reason, MessageContentType.EMT_RICH_TEXT.ordinal(), new String(((TaldelorRichTextMessage)message).getRichText()), reportTarget.getUsername(), message.getRecordID());
    }

    synchronized (command) {
      TaldelorRequestFuture future = this.httpQueue.postInqueue(command);
      command.setFuture(future);
      return future;
    }
  }

  /**
   * The payload is addressed to the taker. It holds type byte, agree byte (1 or 0), 8-byte group
   * id, 1-byte name length, name, 2-byte reason length and reason. For example, a 5-byte name and
   * an empty reason give 1+1+8+1+5+2 = 18 bytes.
   */
  @Override
  public final void respApplyJoinGroup(TaldelorGroup group, TaldelorUser taker, boolean agree, String reason)
  {
    PayloadMessage payloadMsg = new PayloadMessage("", TimeUtil.getCurrentTime(), taker, new TaldelorUser(this.username));

    ByteBuffer buffer = ByteBuffer.allocate(4096);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    buffer.put((byte)GroupPacketType.RESP_APPLY_JOIN_GROUP.ordinal());
    buffer.put((byte)(agree ? 1 : 0));

    long groupId = 0L;
    try {
      // A bad group id throws before anything is sent. The same 4096-byte cap and length
      // truncation as applyJoinGroup apply.
      groupId = Long.parseLong(group.getGroupId());
    } catch (Exception e) {
      throw new IllegalArgumentException("invalidate groupID");
    }
    buffer.putLong(groupId);

    byte[] groupName = StringUtil.getBytes(StringUtil.escapeNull(group.getGroupName()));
    buffer.put((byte)groupName.length);
    buffer.put(groupName);

    byte[] invitationReason = StringUtil.getBytes(StringUtil.escapeNull(reason));
    buffer.putShort((short)invitationReason.length);
    buffer.put(invitationReason);

    buffer.flip();

    byte[] tmp = new byte[buffer.limit()];
    buffer.get(tmp);
    payloadMsg.setPayload(tmp);

    sendMessageToTarget(payloadMsg);
  }

  @Override
  public final TaldelorRequestFuture searchGroup(String key, int pageIndex)
  {
    SearchGroupCommand command = new SearchGroupCommand(this);
    // The key and page go to the command unchecked, unlike getRoomList, which rejects negative
    // pages.
    command.prepare(key, pageIndex);
    synchronized (command) {
      TaldelorRequestFuture asynFuture = this.httpQueue.post(command);
      command.setFuture(asynFuture);
      return asynFuture;
    }
  }

  @Override
  public final void sendMessageToTarget(TaldelorMessage message)
  {
    // If the target type comes back null, the enum switch throws NullPointerException.
    TaldelorTargetType type = TaldelorTargetType.getTargetType(message.getTarget());
    // Each case wraps the message in a map under "message" and sends the matching request. Any
    // other type value sends nothing.
    switch (type) {
    case TALDELOR_USER:
      ShortMessage smsg = (ShortMessage)MessageFactory.C2U_REQ_SHORT_MSG_API.create();
      HashMap userExtra = new HashMap();
      userExtra.put("message", message);
      smsg.setExtra(userExtra);
      this.connection.send(smsg);
      break;
    case TALDELOR_GROUP:
      GroupMessage gmsg = (GroupMessage)MessageFactory.C2U_REQ_GROUP_SENDMSG_API.create();
      HashMap groupExtra = new HashMap();
      groupExtra.put("message", message);
      gmsg.setExtra(groupExtra);
      this.connection.send(gmsg);
      break;
    case TALDELOR_ROOM:
      RoomMessage rmsg = (RoomMessage)MessageFactory.C2U_REQ_ROOM_SENDMSG_API.create();
      HashMap roomExtra = new HashMap();
      roomExtra.put("message", message);
      rmsg.setExtra(roomExtra);
      this.connection.send(rmsg);
    }
  }

  @Override
  public final void setMute(boolean mute)
  {
    // Sets PlayCenter's silenced flag. This is separate from the muted flag that stream playback
    // toggles.
    PlayCenter.getInstance().setSilenced(mute);
  }

  @Override
  public final void startPlayStream(InputStream inputStream, TaldelorStreamPlayListener listener)
  {
    // Any running stream is stopped before the listener is replaced and the new stream starts.
    StreamPlayer.getInstance().stop();
    this.streamListener = listener;
    // PlayCenter stays muted until onStreamPlayStop runs.
    PlayCenter.getInstance().setMuted(true);
    StreamPlayer.getInstance().setListener(this);
    StreamPlayer.getInstance().play(inputStream);
  }

  /**
   * Returns false without side effects when a talk is active or the recorder hasn't stopped.
   * inRoom selects room talk: the target must be a TaldelorRoom, or the cast throws
   * ClassCastException, and recording waits for onRequestMic. Otherwise recording starts at once
   * with processing disabled.
   */
  @Override
  public final boolean startTalkTo(TaldelorTargetable target, WhineMode whineMode, boolean inRoom, long maxDurationMs) {
    if ((this.talking) || (!VoiceRecorder.getInstance().isStopped())) {
      return false;
    }
    // voiceFlow is reset here for both kinds of talk; onTalkStart resets it again for room talk.
    voiceFlow = 0L;

    // Stream playback is stopped before recording starts.
    StreamPlayer.getInstance().stop();
    this.talking = true;
    this.inRoomTalk = inRoom;
    // Recorder flags, the session id and the message are reset before anything starts, because
    // onTalkStop and onRequestMic read them for this talk; only a private talk builds a message.
    VoiceRecorder.getInstance().setTarget(target);
    VoiceRecorder.getInstance().setSender(new TaldelorUser(this.username));
    VoiceRecorder.getInstance().setTargetChanged(Boolean.valueOf(false));
    VoiceRecorder.getInstance().setSessionId(Long.valueOf(0L));
    VoiceRecorder.getInstance().setTimedOut(Boolean.valueOf(false));
    VoiceRecorder.getInstance().setVoiceMessage(null);

    VoiceRecorder.getInstance().setWhineMode(whineMode);
    // The recorder's gain comes from the mode's pitch and its noise level from the mode's tempo.
    VoiceRecorder.getInstance().setGain(whineMode.getPitch());
    VoiceRecorder.getInstance().setNoiseLevel(whineMode.getTempo());

    VoiceRecorder.getInstance().setMaxDurationMs(maxDurationMs);
    if (inRoom) {
      // For room talk only the voice-begin request is sent here. Recording starts later, in
      // onRequestMic, once the reply is 0.
      TaldelorRoom room = (TaldelorRoom)target;
      if (room == null) {
        throw new InvalidParameterException("invalid room." + room);
      }
      VoiceBeginMessage message = (VoiceBeginMessage)MessageFactory.C2U_REQ_ROOM_VOICEBEGIN_API.create();
      message.setRoomId(room.getRoomID());
      message.setExtra(room);
      this.connection.send(message);
    }
    else {
      // Private talk starts recording at once with processing disabled. The recorder calls
      // onTalkStart, onVoiceData and onTalkStop on this client.
      VoiceRecorder.getInstance().setProcessingEnabled(false);
      VoiceRecorder.getInstance().setListener(this);
      VoiceRecorder.getInstance().start();
    }
    return true;
  }

  @Override
  public final void stopPlayStream()
  {
    // Only stops the player. PlayCenter's muted flag is cleared in onStreamPlayStop.
    StreamPlayer.getInstance().stop();
  }

  @Override
  public final void stopTalk() {
    // Not an abort, so a room talk still waiting for its mic reply sends its voice end from
    // stopTalkInternal.
    stopTalkInternal(false);
  }
}
