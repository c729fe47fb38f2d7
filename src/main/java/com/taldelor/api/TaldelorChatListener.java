/*
 * Callbacks for sent, received, history and offline messages, and for voice talks. Each call gets
 * the client's app key first.
 */
package com.taldelor.api;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;

import java.util.List;

/**
 * Messages and talk events. For a received message the second argument is the sender's name.
 */
public interface TaldelorChatListener {
    /**
     * For text, the message's text has already been passed through SyncCommand.filter, and the
     * message is in local history.
     */
    void onReceiveMessage(String appKey, String username, TaldelorMessage message);

    /**
     * Called only for sends this client made. code is CODE_NETWORK when the request could not be
     * sent.
     */
    void onSendMessage(String appKey, String username, TaldelorMessage message, int code);

    void onGetHistoryMessages(String appKey, String username, TaldelorTargetable to, String lastMessageID,
            List<TaldelorMessage> messageList, boolean endOfMessages, int code);

    void onGetOfflineMessage(String appKey, String username, List<TaldelorMessage> messageList, int code);

    /**
     * Voice events name both the addressee and the sender as targets.
     */
    void onReceiveVoiceMessage(String appKey, String username, TaldelorTargetable to, TaldelorTargetable from);

    void onVoiceMessageEnd(String appKey, String username, TaldelorTargetable to, TaldelorTargetable from);

    /**
     * audience is the target the talk goes to; inRoom tells room talk from direct talk.
     */
    void onStartTalkTo(String appKey, String username, TaldelorTargetable audience, WhineMode mode, boolean inRoom);

    /**
     * Carries the recorded message, its length in milliseconds and the end code.
     */
    void onStopTalkTo(String appKey, String username, TaldelorTargetable target, WhineMode mode, boolean inRoom,
            TaldelorVoiceMessage message, long durationMS, int code);
}
