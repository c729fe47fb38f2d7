package com.taldelor.api.net.command;

import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.core.TaldelorConnection;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.net.message.PayloadMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the user while offline (up to pageSize, of the target type or of any type when it is
 * null); the server hands each message out once. Payload messages among them go to the group
 * listeners; the others are kept locally and are the result, List<TaldelorMessage>.
 */
public class GetOfflineMsgCommand extends JsonCommand {
    private AbsHandler handler;
    private List<TaldelorGroupListener> groupListeners;
    private String appKey;
    private String username;

    public GetOfflineMsgCommand(TaldelorClient client) {
        super("GetOfflineMsg", client);
    }

    public final void prepare(AbsContext context, TaldelorTargetType targetType, String condition, int pageSize, AbsBundle bundle, AbsHandler handler, List<TaldelorGroupListener> groupListeners, String appKey, String username) {
        this.handler = handler;
        this.groupListeners = groupListeners;
        this.appKey = appKey;
        this.username = username;
        addParam("TargetType", targetType == null ? "" : String.valueOf(targetType.ordinal()));
        addParam("Condition", condition);
        addParam("PageSize", String.valueOf(pageSize));
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        List<TaldelorMessage> messages = new ArrayList<TaldelorMessage>();
        for (TaldelorMessage m : GetHistoryMessageCommand.toMessages(response.getJSONArray("messages"))) {
            if (m instanceof PayloadMessage) {
                TaldelorConnection.dispatchPayload((PayloadMessage) m, handler, groupListeners, appKey, username);
            } else {
                GetHistoryMessageCommand.keepLocal(username, m);
                messages.add(m);
            }
        }
        return messages;
    }
}
