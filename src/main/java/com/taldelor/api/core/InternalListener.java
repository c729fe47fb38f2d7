package com.taldelor.api.core;

import com.taldelor.api.bean.TaldelorRoom;

/**
 * Events of the connection that only the client itself handles.
 */
public interface InternalListener {
    void onTalkTimeout(int code);

    void onTalkTargetChanged(TaldelorConnection.RoomEntry target);

    void onRequestMic(String appKey, String username, TaldelorRoom target, TaldelorConnection.RoomEntry entry,
            long sessionId, int errorCode);
}
