package com.taldelor.api.core;

import com.taldelor.api.bean.TaldelorRoom;

/**
 * Events of the connection that only the client itself handles.
 */
public interface InternalListener {
    void onTalkTimeout(int duration);

    void onTalkTargetChanged(TaldelorConnection.RoomEntry target);

    void onRequestMic(String app, String username, TaldelorRoom target, TaldelorConnection.RoomEntry chatId,
            long sessionId, int errorCode);
}
