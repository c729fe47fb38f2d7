/*
 * Fetches one group's details by its id. On status 200, read maps the answer's "group" object with
 * toGroup.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: the group with its owner, head, info, limit and approval.
 */
public class GetGroupDetailCommand extends JsonCommand {
    public GetGroupDetailCommand(TaldelorClient client) {
        super("GetGroupDetail", client);
    }

    /**
     * Only the group's id is sent. The other fields of the given group are not part of the
     * request.
     */
    public final void prepare(TaldelorGroup group) {
        addParam("GroupID", group.getGroupId());
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroup(response.getJSONObject("group"));
    }
}
