package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Takes a member out of a group; the owner's act only. Result: the kicked user.
 */
public class KickUserCommand extends JsonCommand {
    private TaldelorUser user;

    public KickUserCommand(TaldelorClient client) {
        super("KickUser", client);
    }

    public final void prepare(TaldelorGroup group, TaldelorUser user) {
        this.user = user;
        addParam("GroupID", group.getGroupId());
        addParam("Account", user.getUsername());
    }

    @Override
    protected Object read(JsonResponse response) {
        return user;
    }
}
