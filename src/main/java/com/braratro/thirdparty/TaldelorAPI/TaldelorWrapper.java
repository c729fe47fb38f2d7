/*
 * Adapts the Taldelor SDK to the AbsTaldelor interface. It covers login, entering and leaving a
 * room, text messages to a room or a user, recording and sending voice messages, and playing
 * received voice messages. Login, room entry and room exit keep their TaldelorResult in a field,
 * and the matching SDK listener completes it later; a state field or flag rejects a second login
 * or entry while one is pending. The single TaldelorAPI is created on the first login, and the
 * login, chat and room listeners are attached to it there. Voice messages are kept by message ID
 * so a later play request can download them if needed before playing. Events reach the registered
 * incoming handler as SdkReceivedMsgInfo, with eventType 0 for a received message, 1 for finished
 * playback and 2 for an own voice message that was sent.
 */
package com.braratro.thirdparty.TaldelorAPI;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.utils.TimeUtil;
import com.braratro.thirdparty.common.TaldelorResult;
import com.braratro.thirdparty.taldelor.AbsTaldelor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are completed through SDK listener callbacks, so the handler fields hold the caller's
 * TaldelorResult between a request and its callback.
 */
public class TaldelorWrapper extends AbsTaldelor {
    /**
     * Pairs a voice message with whether its audio is already held in memory. Received messages
     * start as not downloaded, while the user's own recordings start as downloaded.
     */
    private class VoiceMessageItem {
        TaldelorVoiceMessage message = null;
        boolean isdownloaded = false;
        boolean ismine = false;
    }

    private static final String APPKEY = "YOUR_TALDELOR_APP_KEY";

    private TaldelorAPI taldelorAPI = null;

    private TaldelorResult incomingMessageHandler = null;
    private String userinfo = "";
    /**
     * Keyed by SDK message ID and shared by received and own voice messages, so playVoiceMessage
     * can find either kind by its ID.
     */
    private Map<String, VoiceMessageItem> receivedVoiceMessages = new HashMap<String, VoiceMessageItem>();

    /**
     * Login moves IDLE to PENDING in login(). A code 0 callback moves PENDING to LOGGED_IN, any
     * other code moves it back to IDLE, and onLogout sets IDLE from any state.
     */
    private final static int LOGIN_IDLE = 0;
    private final static int LOGIN_PENDING = 1;
    private final static int LOGGED_IN = 2;

    private int loginState = LOGIN_IDLE;
    private TaldelorResult loginHandler = null;
    /**
     * The pending handler is completed only while the state is PENDING, so an onLogin with nothing
     * pending only logs. The handler is cleared after use, so each login request gets exactly one
     * answer.
     */
    private TaldelorLoginListener loginListenr = new TaldelorLoginListener() {
        @Override
        public void onLogin(String appKey, String username, int code) {
            Log.e("taldelor", "onLogin");
            if (code == 0) {
                if (loginState == LOGIN_PENDING) {
                    loginHandler.resultSuccess(null);
                    loginHandler = null;
                    loginState = LOGGED_IN;
                }
                Log.d("taldelor", "onLogin OK");
            } else {
                // The log text means login failed and includes the SDK code.
                Log.e("taldelor", "登录失败:" + code);
                if (loginState == LOGIN_PENDING) {
                    loginHandler.resultFail(null);
                    loginHandler = null;
                    loginState = LOGIN_IDLE;
                }
            }
        }

        @Override
        public void onLogout(String appKey, String username, int code) {
            loginState = LOGIN_IDLE;
        }
    };

    /**
     * Set by enterChatRoom and cleared in onEnterRoom whatever the result, so only one room entry
     * can be outstanding at a time.
     */
    private boolean isEnteringRoom = false;

    private TaldelorResult enterRoomHandler = null;

    /**
     * Set when a room is entered successfully and cleared on leave. It is the target for room text
     * messages and for startTalkTo.
     */
    private TaldelorRoom currentRoom = null;
    private TaldelorResult leaveRoomHandler = null;

    public TaldelorWrapper(Activity activity) {
        super(activity);
        init();
    }

    /**
     * Completes the enter and leave requests. Room list and user list callbacks are ignored.
     */
    private TaldelorRoomListener roomListener = new TaldelorRoomListener() {

        @Override
        public void onGetRoomList(String appKey, String username, int totalNum,
                List<TaldelorRoom> roomList, int code) {
        }

        @Override
        public void onEnterRoom(String appKey, String username,
                TaldelorRoom room, String chatID, int code) {
            Log.d("taldelor", "onEnterRoom,code=" + code);
            // On success the entered room becomes current. On failure currentRoom keeps its
            // earlier value, and the log text says the room does not exist.
            if (code == 0) {
                currentRoom = room;
                enterRoomHandler.resultSuccess(null);
                Log.e(TAG, "进入房间成功！！！");
            } else {
                enterRoomHandler.resultFail(null);
                Log.e(TAG, "房间不存在...");
            }

            // Both fields are reset after either outcome so a new enterChatRoom is accepted.
            isEnteringRoom = false;
            enterRoomHandler = null;
        }

        @Override
        public void onGetRoomUserList(String appKey, String username,
                TaldelorRoom fromRoom, int totalNum,
                List<TaldelorUser> userList, int code) {
        }

        @Override
        public void onLeaveRoom(String appKey, String username,
                TaldelorRoom fromRoom, int code) {
            Log.d("taldelor", "onLeaveRoom,code=" + code);
            if (code == 0) {
                leaveRoomHandler.resultSuccess(null);
            } else {
                leaveRoomHandler.resultFail(null);
            }
            // Cleared even when leaving fails, so the next exitChatRoom reports success at once
            // without calling the SDK.
            currentRoom = null;
            leaveRoomHandler = null;
        }
    };

    private TaldelorUser buildUserChatTarget(String name) {
        return new TaldelorUser(name);
    }

    /**
     * True only when the message target is a room. onReceiveMessage maps this to msgtype 0 for a
     * room message and 1 otherwise.
     */
    private boolean isRoomMessage(TaldelorMessage msg) {
        if (msg.getTarget() instanceof TaldelorRoom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns SDK chat events into SdkReceivedMsgInfo for the incoming handler. It also sends the
     * user's voice recording when the talk stops.
     */
    private TaldelorChatListener chatListener = new TaldelorChatListener() {
        @Override
        public void onReceiveMessage(String appKey, String username, TaldelorMessage message) {
            // With no handler registered, the whole message is dropped, including a voice message,
            // which is then never stored and cannot be played later.
            if (incomingMessageHandler != null) {
                TaldelorResult.SdkReceivedMsgInfo info = new TaldelorResult.SdkReceivedMsgInfo();
                info.eventType = 0;
                try {
                    // The extra data holds the sender's userinfo string, which the sending side
                    // attaches as UTF-8. If decoding throws, senderInfo falls back to an empty
                    // string.
                    info.senderInfo = new String(message.getExtraData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    info.senderInfo = "";
                    e.printStackTrace();
                }
                info.msgid = message.getMessageID();
                info.time = message.getCreateTime();
                info.senderName = username;

                if (isRoomMessage(message)) {
                    info.msgtype = 0;
                } else {
                    info.msgtype = 1;
                }

                // Voice messages are stored as not downloaded so playVoiceMessage fetches them on
                // first play. Message types other than voice or text leave isVoice and text at
                // their defaults.
                if (message instanceof TaldelorVoiceMessage) {
                    info.isVoice = 1;
                    TaldelorVoiceMessage msg = (TaldelorVoiceMessage) message;
                    VoiceMessageItem item = new VoiceMessageItem();
                    item.message = msg;
                    item.isdownloaded = false;
                    item.ismine = false;
                    receivedVoiceMessages.put(msg.getMessageID(), item);
                } else if (message instanceof TaldelorTextMessage) {
                    TaldelorTextMessage msg = (TaldelorTextMessage) message;
                    info.isVoice = 0;
                    info.text = msg.getText();
                }

                incomingMessageHandler.onReceivedMessage(info);
            }
        }

        @Override
        public void onSendMessage(String appKey, String username, TaldelorMessage message, int code) {
        }

        @Override
        public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable to,
                String lastMessageID, List<TaldelorMessage> messageList, boolean endOfMessages,
                int code) {
        }

        @Override
        public void onGetOfflineMessage(String appKey, String username,
                List<TaldelorMessage> messageList, int code) {
        }

        @Override
        public void onReceiveVoiceMessage(String appKey, String username, TaldelorTargetable to,
                TaldelorTargetable from) {
        }

        @Override
        public void onVoiceMessageEnd(String appKey, String username, TaldelorTargetable to,
                TaldelorTargetable from) {
        }

        @Override
        public void onStartTalkTo(String appKey, String username, TaldelorTargetable audience,
                WhineMode mode, boolean inRoom) {
        }

        @Override
        public void onStopTalkTo(String appKey, String username, TaldelorTargetable target,
                WhineMode mode, boolean inRoom, TaldelorVoiceMessage message, long durationMS,
                int code) {
            if (!target.equals(target)) {
                return;
            }

            Log.e("taldelor", "stop talk" + durationMS);

            // Per its log, 504 marks the end of the recording time limit. Outside a room it is
            // still treated as a usable recording below.
            if (code == 504) {
                // 录音时间到
                Log.e("taldelor", "录音时间到");
            }

            // For a room talk the code only logs failures to take the mic, and no message is sent.
            if (inRoom) {
                if (code == 503 || code == 600 || code == 500) {
                    Log.e("taldelor", "抢麦失败");
                }
            } else {
                if (code == 0 || code == 504) {
                    if (message != null) {
                        // Recordings shorter than one second are discarded. For example, 800 ms
                        // only logs "too short", while 1000 ms or more is sent.
                        if (durationMS < 1000) {
                            // 录音时间过短
                            Log.e("taldelor", "录音时间过短");
                        } else {
                            // The current userinfo goes along as extra data, and the receiver
                            // decodes it into senderInfo.
                            byte[] bytesFromUserInfo = new byte[0];
                            try {
                                bytesFromUserInfo = userinfo.getBytes("UTF8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            message.setExtraData(bytesFromUserInfo);
                            taldelorAPI.sendMessageToTarget(message);

                            // Marked downloaded because the audio was recorded locally, so
                            // playVoiceMessage can play it straight away without fetching it.
                            VoiceMessageItem item = new VoiceMessageItem();
                            item.message = message;
                            item.isdownloaded = true;
                            item.ismine = true;

                            receivedVoiceMessages.put(message.getMessageID(),item);
                            if (incomingMessageHandler != null) {
                                TaldelorResult.SdkReceivedMsgInfo info = new TaldelorResult.SdkReceivedMsgInfo();
                                // eventType 2 reports that the user's own voice message was sent,
                                // and only msgid is filled in.
                                info.eventType = 2;
                                info.msgid = message.getMessageID();
                                incomingMessageHandler.onReceivedMessage(info);
                            }

                            Log.e("taldelor", "send voice message to target ...........");
                        }
                    } else {
                        // 录音错误
                        Log.e("taldelor", "录音错误");
                    }
                } else {
                    // 录音错误
                    Log.e("taldelor", "录音错误");
                }
            }

            // A room talk with code 304 is logged as a network drop during live voice.
            if (inRoom && code == 304) {
                Log.e("taldelor", "实时语音出现网络断开");
            }
        }
    };

    /**
     * Only the first call creates the API and attaches the listeners. Later logins reuse that API,
     * even for a different name, until clean() clears the field.
     */
    private void createTaldelorAPI(String name) {
        if (taldelorAPI == null) {
            taldelorAPI = Taldelor.getInstance().makeTaldelorAPIForUser(name);

            taldelorAPI.addLoginListener(loginListenr);
            taldelorAPI.addChatListener(chatListener);
            taldelorAPI.addRoomListener(roomListener);
        }
    }

    private boolean downloadVoiceMedia(final VoiceMessageItem item) {
        // Chunks are appended to the buffer in callback order. On code 0 the buffer becomes the
        // voice data and is played at once. On failure the item stays not downloaded, so the next
        // play request downloads it again. Returns false when the download could not start.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        TaldelorProgressListener listener = new TaldelorProgressListener() {

            @Override
            public void onProgressUpdate(String appKey, String username, String type, String key,
                    long total, long current, byte[] data, int offset, int length) {
                bout.write(data, offset, length);
                // The percentage is current over total times 100. For example, 512 of 2048 bytes
                // logs 25 %.
                Log.e("taldelor", "正在下载 --> " + 1f * current / total * 100 + " %");
            }

            @Override
            public void onDownloadRes(String appKey, String username, String type, String key,
                    int code) {
                if (code == 0) {
                    Log.e("taldelor", "下载成功,开始播放voice！！！！！！");
                    // Storing the buffer and setting the flag means later plays of this message
                    // skip the download.
                    item.message.setVoiceData(bout);
                    item.isdownloaded = true;
                    playVoiceMedia(item.message);
                } else {
                    Log.e("taldelor", "下载失败");
                }
            }
        };

        try {
            String url = item.message.getDownloadUrl();
            taldelorAPI.downloadRes(url, null, listener);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives the SDK singleton the app key through Properties. It runs from the constructor, so it
     * happens before any login creates the API.
     */
    private void init() {
        // INITIALIZE TALDELOR API
        Taldelor.getInstance();
        Properties properties = new Properties();
        properties.put("taldelor.app.appkey", APPKEY);

        Taldelor taldelor = Taldelor.getInstance();
        taldelor.init(mActivity, properties);
    }

    private void playVoiceMedia(final TaldelorVoiceMessage msg) {
        // The stored buffer is copied into a fresh input stream for each play, so a message can be
        // played many times. When playback stops, eventType 1 is sent with the message ID.
        taldelorAPI.startPlayStream(new ByteArrayInputStream(msg.getVoiceData().toByteArray()),
                new TaldelorStreamPlayListener() {
                    @Override
                    public void onPlayStart() {
                        Log.i("taldelor", "playVoiceMedia:onPlayStart");
                    }

                    @Override
                    public void onPlaying(float finishRatio) {
                        Log.d("taldelor", "playVoiceMedia:onPlaying");
                    }

                    @Override
                    public void onPlayStop() {
                        Log.i("taldelor", "playVoiceMedia:onPlayStop");
                        if (incomingMessageHandler != null) {
                            TaldelorResult.SdkReceivedMsgInfo info = new TaldelorResult.SdkReceivedMsgInfo();
                            info.eventType = 1;
                            info.msgid = msg.getMessageID();
                            incomingMessageHandler.onReceivedMessage(info);
                        }
                    }
                });
    }

    /**
     * Logs out, detaches the chat listener and drops the API, so the next login creates a new one.
     */
    @Override
    public void clean() {
        if (taldelorAPI != null) {
            taldelorAPI.logout();
            taldelorAPI.removeAllChatListener();

            taldelorAPI = null;
        }
    }

    @Override
    public void enterChatRoom(long roomID, TaldelorResult enterRoomHandler) {
        // A second entry while one is pending is rejected at once. The first request's handler
        // stays pending until its callback arrives.
        if (isEnteringRoom) {
            Log.e(TAG, "Taldelor:enterChatRoom:error, already enterChatRooming ...");
            enterRoomHandler.resultFail(null);
            return;
        }

        TaldelorRoom room = new TaldelorRoom(roomID);
        taldelorAPI.enterRoom(room);

        this.enterRoomHandler = enterRoomHandler;

        isEnteringRoom = true;
    }

    @Override
    public void exitChatRoom(TaldelorResult leaveRoomHandler) {
        // With no current room there is nothing to leave, and success is reported immediately.
        if (currentRoom != null) {
            taldelorAPI.leaveRoom(currentRoom);
            this.leaveRoomHandler = leaveRoomHandler;
        } else {
            leaveRoomHandler.resultSuccess(null);
        }
    }

    /**
     * Returns the SDK's online flag for the API that login created.
     */
    public boolean getOnlineState() {
        return taldelorAPI.isOnline();
    }

    @Override
    public void login(String userId, TaldelorResult loginHandler) {
        // login
        if (loginState == LOGIN_PENDING) {
            Log.e(TAG, "Taldelor:login:error, already logining...");
            loginHandler.resultFail(null);
            return;
        }

        createTaldelorAPI(userId);

        // The result does not come from this call. It arrives through loginListenr, which reads
        // loginHandler and loginState set just below.
        taldelorAPI.login(null);
        this.loginHandler = loginHandler;
        loginState = LOGIN_PENDING;
    }

    @Override
    public void logout(TaldelorResult handler) {
        // Success is reported right after asking the SDK to log out. loginState changes only when
        // onLogout fires.
        taldelorAPI.logout();
        if (handler != null) {
            handler.resultSuccess(null);
        }
    }

    @Override
    public void playVoiceMessage(String voiceMessageId, TaldelorResult result) {
        // An unknown ID, or a download that cannot start, fails. Success is reported once playback
        // or a download has started. The end of playback arrives later as eventType 1.
        if (!receivedVoiceMessages.containsKey(voiceMessageId)) {
            result.resultFail(null);
        } else {
            VoiceMessageItem item = receivedVoiceMessages.get(voiceMessageId);
            // A downloaded item plays at once. Otherwise downloadVoiceMedia plays it when the
            // download finishes.
            if (item.isdownloaded) {
                playVoiceMedia(item.message);
                result.resultSuccess(null);
            } else if (downloadVoiceMedia(item)) {
                result.resultSuccess(null);
            } else {
                result.resultFail(null);
            }
        }
    }

    @Override
    public void registerIncomingMessageHandler(TaldelorResult handler) {
        incomingMessageHandler = handler;
    }

    @Override
    public void sendTextMessageToRoom(String text, TaldelorResult sendMsgHandler) {
        // Null or empty text fails. Otherwise success, with a JSON object holding "msgid", is
        // reported straight after sending, because onSendMessage is not used.
        if (!TextUtils.isEmpty(text)) {
            byte[] bytesFromUserInfo = new byte[0];
            try {
                bytesFromUserInfo = userinfo.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A random UUID becomes the message ID, and the current room is the target, with the
            // logged-in user as sender.
            TaldelorTextMessage message = new TaldelorTextMessage(
                    UUID.randomUUID().toString(),
                    TimeUtil.getCurrentTime(),
                    currentRoom,
                    new TaldelorUser(taldelorAPI.getUsername()));
            message.setText(text);
            message.setExtraData(bytesFromUserInfo);
            taldelorAPI.sendMessageToTarget(message);
            JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.put("msgid", message.getMessageID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMsgHandler.resultSuccess(extraInfo);
        } else {
            sendMsgHandler.resultFail(null);
        }
    }

    @Override
    public void sendTextMessageToUser(String text, String userID, TaldelorResult result) {
        // Works like sendTextMessageToRoom, but the target is the user named by userID instead of
        // the current room.
        if (!TextUtils.isEmpty(text)) {
            byte[] bytesFromUserInfo = new byte[0];
            try {
                bytesFromUserInfo = userinfo.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TaldelorTextMessage message = new TaldelorTextMessage(
                    UUID.randomUUID().toString(),
                    TimeUtil.getCurrentTime(),
                    new TaldelorUser(userID),
                    new TaldelorUser(taldelorAPI.getUsername()));
            message.setText(text);
            message.setExtraData(bytesFromUserInfo);
            taldelorAPI.sendMessageToTarget(message);
            JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.put("msgid", message.getMessageID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.resultSuccess(extraInfo);
        } else {
            result.resultFail(null);
        }
    }

    @Override
    public void startVoiceMessage(TaldelorResult result) {
        // Recording is capped at 60000 ms. Success is reported as soon as recording starts, and
        // the outcome and sending happen later in onStopTalkTo.
        long timeout = 60000L;
        taldelorAPI.startTalkTo(currentRoom, WhineMode.DEFAULT, false, timeout);
        result.resultSuccess(null);
    }

    @Override
    public void stopVoiceMessage(TaldelorResult result) {
        // Success means only that stopping was requested. The recorded message is checked and sent
        // in onStopTalkTo.
        taldelorAPI.stopTalk();
        result.resultSuccess(null);
    }

    @Override
    public void updateUserInfo(String info, TaldelorResult handler) {
        // Affects only messages sent from now on, since userinfo is read when each message is
        // built.
        userinfo = info;

        if (handler != null) {
            handler.resultSuccess(null);
        }
    }
}
