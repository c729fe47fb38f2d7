package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Joins the acting user to a group (421 when it is full). Result: the group.
 */
public class JoinGroupCommand extends JsonCommand {
    public JoinGroupCommand(TaldelorClient client) {
        super("JoinGroup", client);
    }

    public final void prepare(TaldelorGroup group) {
        addParam("GroupID", group.getGroupId());
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroup(response.getJSONObject("group"));
    }
}
