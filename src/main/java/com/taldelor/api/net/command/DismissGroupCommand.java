/*
 * Builds the DismissGroup call with the group's id as its only parameter; read hands back the very
 * group object that prepare stored, not anything parsed from the response.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Dismisses a group; the owner's act only. Result: the group.
 */
public class DismissGroupCommand extends JsonCommand {
    private TaldelorGroup group;

    public DismissGroupCommand(TaldelorClient client) {
        super("DismissGroup", client);
    }

    public final void prepare(TaldelorGroup group) {
        this.group = group;
        addParam("GroupID", group.getGroupId());
    }

    @Override
    protected Object read(JsonResponse response) {
        return group;
    }
}
