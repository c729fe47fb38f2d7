/*
 * Callbacks for this client's room requests, each ending in an errorCode where 0 means success.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;

import java.util.List;

/**
 * Room results: enter, leave, room list and room user list.
 */
public interface TaldelorRoomListener {
    /**
     * chatID is taken from the server's answer only when errorCode is 0; on failure it is whatever
     * the entry held before.
     */
    void onEnterRoom(String appKey, String username, TaldelorRoom room, String chatID, int errorCode);
    void onGetRoomList(String appKey, String username, int pageIndex, List<TaldelorRoom> rooms, int errorCode);
    void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int pageIndex, List<TaldelorUser> users, int errorCode);
    void onLeaveRoom(String appKey, String username, TaldelorRoom room, int errorCode);
}
