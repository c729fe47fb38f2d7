/*
 * Gives one conversation page from either of two sources. One is the server, through the
 * JsonCommand request and toMessages parsing. The other is a static in-memory store that keepLocal
 * fills per user name. prepare must run before the queue calls parseResponse, because the local
 * path reads the target, condition and pageSize that prepare records. In local mode getUrl gives
 * no URL, and parseResponse filters the kept list itself and then slices out the page. toMessages
 * is static and also serves GetOfflineMsgCommand, which reads the same message format.
 */
package com.taldelor.api.net.command;

import android.util.Base64;

import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.net.message.MessageContentType;
import com.taldelor.api.net.message.PayloadMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of a conversation: with a user (both ways), or in a room or group. condition is the id of
 * the oldest message already held, so the page ends before it; empty gives the newest page. A page
 * is in time order. Result: List<TaldelorMessage>. With onlyLocal the page comes from what this
 * client kept (keepLocal), with no request.
 */
public class GetHistoryMessageCommand extends JsonCommand {
    /**
     * Shared by every instance and every user name in the process, and guarded by synchronizing on
     * the map itself. Each list grows in the order keepLocal is called, and nothing in this class
     * removes entries.
     */
    private static final Map<String, List<TaldelorMessage>> kept = new HashMap<String, List<TaldelorMessage>>();
    private final String username;
    /**
     * Set at construction. It decides both whether getUrl gives a URL and which branch
     * parseResponse takes. The onlyLocal argument of prepare does not change it.
     */
    private final boolean onlyLocal;
    private TaldelorTargetable target;
    private String condition;
    private int pageSize;

    public GetHistoryMessageCommand(TaldelorClient client, TaldelorTargetable target, String condition, boolean onlyLocal) {
        super("GetHistoryMessage", client);
        this.username = client.getUsername();
        this.onlyLocal = onlyLocal;
    }

    public final void prepare(AbsContext context, TaldelorTargetable target, String condition, int pageSize, boolean onlyLocal, AbsBundle bundle) {
        this.target = target;
        this.condition = condition;
        this.pageSize = pageSize;
        // TargetType is the ordinal of the target's TaldelorTargetType. This is the same numbering
        // that toMessages reads back from each message's targetType.
        addParam("TargetType", String.valueOf(TaldelorTargetType.getTargetType(target).ordinal()));
        addParam("Target", targetId(target));
        addParam("Condition", condition);
        addParam("PageSize", String.valueOf(pageSize));
    }

    /** Keeps a text or voice message that the user of this name sent or received on this client. */
    public static void keepLocal(String username, TaldelorMessage message) {
        synchronized (kept) {
            List<TaldelorMessage> messages = kept.get(username);
            if (messages == null) {
                // A user's list is created when their first message is kept.
                messages = new ArrayList<TaldelorMessage>();
                kept.put(username, messages);
            }
            messages.add(message);
        }
    }

    /** None when onlyLocal: AbsHttpQueue then makes no request and calls parseResponse with no stream. */
    @Override
    public String getUrl(String apiUrl) {
        return onlyLocal ? null : super.getUrl(apiUrl);
    }

    @Override
    public boolean parseResponse(InputStream is, long handler) {
        if (!onlyLocal) {
            return super.parseResponse(is, handler);
        }
        // A kept message matches when its target has the same type and equals the requested
        // target. For a user conversation it also matches when the requested user sent it, so both
        // directions of a one-to-one chat are found.
        TaldelorTargetType type = TaldelorTargetType.getTargetType(target);
        List<TaldelorMessage> found = new ArrayList<TaldelorMessage>();
        synchronized (kept) {
            if (kept.containsKey(username)) {
                for (TaldelorMessage m : kept.get(username)) {
                    if (TaldelorTargetType.getTargetType(m.getTarget()) == type && (m.getTarget().equals(target)
                            || type == TaldelorTargetType.TALDELOR_USER && target.equals(m.getSender()))) {
                        found.add(m);
                    }
                }
            }
        }
        // end starts at the list size, which gives the newest page. The loop does not stop early,
        // so if condition's id occurs more than once the last match wins. Messages with a null id
        // never match.
        int end = found.size();
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i).getMessageID() != null && found.get(i).getMessageID().equals(condition)) {
                end = i;
            }
        }
        // The page is the pageSize messages just before end, with the start clamped at 0. Example:
        // 10 found, condition at index 7, pageSize 5 gives subList(2, 7). With pageSize 0 the
        // start is min(7, 7), so the page is empty. Copying the slice detaches it from found.
        notifyResult(0, new ArrayList<TaldelorMessage>(found.subList(Math.min(end, Math.max(0, end - pageSize)), end)));
        return true;
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toMessages(response.getJSONArray("messages"));
    }

    /** Messages as the server lists them: kind 0 text, 1 voice (download URL), any other a payload. */
    static List<TaldelorMessage> toMessages(JSONArray a) throws JSONException {
        List<TaldelorMessage> messages = new ArrayList<TaldelorMessage>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i);
            String id = m.getString("id");
            String targetId = m.getString("target");
            int targetType = m.getInt("targetType");
            // targetType numbers follow TaldelorTargetType ordinals. A room id is parsed as a
            // long; a non-numeric one throws NumberFormatException, which the catch in
            // parseResponse turns into 304. Any type other than room or group is taken as a user.
            TaldelorTargetable target = targetType == TaldelorTargetType.TALDELOR_ROOM.ordinal() ? new TaldelorRoom(Long.parseLong(targetId))
                    : targetType == TaldelorTargetType.TALDELOR_GROUP.ordinal() ? new TaldelorGroup(targetId) : new TaldelorUser(targetId);
            TaldelorUser sender = new TaldelorUser(m.getString("sender"));
            // kind numbers follow MessageContentType ordinals. Only EMT_TEXT and EMT_VOICEFILE_EX
            // get their own classes; every other kind becomes a PayloadMessage.
            int kind = m.getInt("kind");
            TaldelorMessage message;
            if (kind == MessageContentType.EMT_TEXT.ordinal()) {
                TaldelorTextMessage text = new TaldelorTextMessage(id, m.getLong("time"), target, sender);
                text.setText(m.optString("text"));
                message = text;
            } else if (kind == MessageContentType.EMT_VOICEFILE_EX.ordinal()) {
                TaldelorVoiceMessage voice = new TaldelorVoiceMessage(id, m.getLong("time"), target, sender);
                // A missing url stays null, because the default passed to optString is null.
                voice.setDownloadUrl(m.optString("url", null));
                voice.setDuration(m.optLong("duration"));
                message = voice;
            } else {
                PayloadMessage payload = new PayloadMessage(id, m.getLong("time"), target, sender);
                // payload and extra are base64 without line wrapping. Base64.decode throws
                // IllegalArgumentException on bad input, and that ends the parse of the whole
                // page.
                payload.setPayload(Base64.decode(m.optString("payload"), Base64.NO_WRAP));
                message = payload;
            }
            if (m.has("extra")) {
                message.setExtraData(Base64.decode(m.getString("extra"), Base64.NO_WRAP));
            }
            // The record id is the same server id that was used as the message id.
            message.setRecordID(id);
            messages.add(message);
        }
        return messages;
    }
}
