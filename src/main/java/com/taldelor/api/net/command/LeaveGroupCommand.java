/*
 * Asks the server to take the acting user out of a group. On status 200 it hands back the same
 * TaldelorGroup object that was passed to prepare, not one parsed from the answer.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Takes the acting user out of a group. Result: the group.
 */
public class LeaveGroupCommand extends JsonCommand {
    private TaldelorGroup group;

    public LeaveGroupCommand(TaldelorClient client) {
        super("LeaveGroup", client);
    }

    public final void prepare(TaldelorGroup group) {
        // Kept so that read can return it. If prepare did not run, the result is null.
        this.group = group;
        addParam("GroupID", group.getGroupId());
    }

    @Override
    protected Object read(JsonResponse response) {
        return group;
    }
}
