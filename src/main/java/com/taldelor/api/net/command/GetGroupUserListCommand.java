/*
 * Requests one page of a group's member list. On status 200, toUsers turns the "users" array into
 * TaldelorUser objects, kept in the server's order.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: List<TaldelorUser>, one page (16 a page on the server) of a group's members.
 */
public class GetGroupUserListCommand extends JsonCommand {
    public GetGroupUserListCommand(TaldelorClient client, int pageIndex) {
        super("GetGroupUserList", client);
    }

    public final void prepare(int pageIndex, TaldelorGroup group) {
        addParam("GroupID", group.getGroupId());
        // PageIndex is sent as a decimal string. The page size is set by the server, not by this
        // request.
        addParam("PageIndex", String.valueOf(pageIndex));
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toUsers(response.getJSONArray("users"));
    }
}
