/*
 * Declares every operation one user can perform: listener registration, login, rooms, groups,
 * messages, history and voice talk. Listeners come in six kinds, each with add, remove and
 * remove-all methods. The listener interfaces have a callback named after most operations here,
 * carrying an error code. Some operations return a TaldelorRequestFuture while others return
 * nothing and report only through those callbacks.
 */
package com.taldelor.api;

import android.graphics.Bitmap;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The chat and voice API of one user; TaldelorClient implements it.
 */
public interface TaldelorAPI {
    /**
     * Registered listeners are called on the main looper, as TaldelorConnection posts every call
     * through AbsHandler.
     */
    void addChatListener(TaldelorChatListener listener);
    void addGroupListener(TaldelorGroupListener listener);
    void addLoginListener(TaldelorLoginListener listener);
    void addRoomListener(TaldelorRoomListener listener);
    void addServerListener(TaldelorCSListener listener);
    void addUserListener(TaldelorUserListener listener);
    /**
     * Nothing is returned. The group owner's side gets the request as
     * TaldelorGroupListener.onApplyJoinGroup, decoded by TaldelorConnection.dispatchPayload.
     */
    void applyJoinGroup(TaldelorGroup group, String reason);
    TaldelorRequestFuture changeGroupOwner(TaldelorGroup group, TaldelorUser newOwner);
    TaldelorRequestFuture createGroup(TaldelorGroup group, Bitmap picture);
    TaldelorRequestFuture dismissGroup(TaldelorGroup group);
    /**
     * Chunks arrive through TaldelorProgressListener.onProgressUpdate, then onDownloadRes gives
     * the end code. Declares IOException, unlike most methods here.
     */
    TaldelorRequestFuture downloadRes(String url, String path, TaldelorProgressListener listener) throws IOException;
    void enableFilter(TaldelorTargetType type, boolean enable);
    /**
     * The result is TaldelorRoomListener.onEnterRoom, whose chatID identifies the room's voice
     * session.
     */
    void enterRoom(TaldelorRoom room);
    String getAppKey();
    TaldelorRequestFuture getCustomerService(String service);
    TaldelorRequestFuture getGroupDetail(TaldelorGroup group);
    TaldelorRequestFuture getGroupList();
    /**
     * pageIndex is echoed back in onGetGroupUserList so pages can be matched to requests.
     */
    TaldelorRequestFuture getGroupUserList(TaldelorGroup group, int pageIndex);
    TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, String condition, int pageSize, boolean onlyLocal);
    TaldelorRequestFuture getOfflineMsg(TaldelorTargetType targetType, String condition, int pageSize);
    TaldelorRequestFuture getRoomList(int pageIndex);
    /**
     * Unlike getRoomList, this returns nothing. Users arrive only through onGetRoomUserList, with
     * the same pageIndex.
     */
    void getRoomUserList(TaldelorRoom room, int pageIndex);
    TaldelorRequestFuture getUserInfo(TaldelorUser user);
    Object getUserState(String key);
    String getUsername();
    void inviteUserToGroup(TaldelorGroup group, List<TaldelorUser> users, String reason);
    boolean isOnline();
    TaldelorRequestFuture joinGroup(TaldelorGroup group);
    TaldelorRequestFuture kickUser(TaldelorGroup group, TaldelorUser user);
    TaldelorRequestFuture leaveGroup(TaldelorGroup group);
    void leaveRoom(TaldelorRoom room);
    /**
     * TaldelorConnection.login sends the user name, the app key and this password. The answer, or
     * a dropped connection, arrives as onLogin.
     */
    void login(String password);
    /**
     * The connection clears its login state and rooms only when the logout answer arrives.
     */
    void logout();
    TaldelorRequestFuture modifyGroupInfo(TaldelorGroup group, Bitmap picture);
    TaldelorRequestFuture modifyUserInfo(TaldelorUser user, Bitmap picture);
    void removeAllChatListener();
    void removeAllGroupListener();
    void removeAllLoginListener();
    void removeAllRoomListener();
    void removeAllServerListener();
    void removeAllUserListener();
    void removeChatListener(TaldelorChatListener listener);
    void removeGroupListener(TaldelorGroupListener listener);
    void removeLoginListener(TaldelorLoginListener listener);
    void removeRoomListener(TaldelorRoomListener listener);
    void removeServerListener(TaldelorCSListener listener);
    void removeUserListener(TaldelorUserListener listener);
    TaldelorRequestFuture report(TaldelorUser reportTarget, int category, String reason, TaldelorMessage message);
    /**
     * agree reaches the applicant as the agree byte of a RESP_APPLY_JOIN_GROUP payload, surfacing
     * as onRespApplyJoinGroup's applicantJoin.
     */
    void respApplyJoinGroup(TaldelorGroup group, TaldelorUser taker, boolean agree, String reason);
    TaldelorRequestFuture searchGroup(String key, int pageIndex);
    /**
     * Ends in onSendMessage. On code 0, text and voice messages are also kept in local history.
     */
    void sendMessageToTarget(TaldelorMessage message);
    void setMute(boolean mute);
    void startPlayStream(InputStream inputStream, TaldelorStreamPlayListener listener);
    /**
     * Talk start and end come as TaldelorChatListener.onStartTalkTo and onStopTalkTo.
     * maxDurationMs bounds the talk in milliseconds.
     */
    boolean startTalkTo(TaldelorTargetable target, WhineMode whineMode, boolean inRoom, long maxDurationMs);
    void stopPlayStream();
    void stopTalk();
}
