package com.taldelor.api.net.command;

import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: List<TaldelorGroup>, the groups the acting user is a member of.
 */
public class GetGroupListCommand extends JsonCommand {
    public GetGroupListCommand(TaldelorClient client) {
        super("GetGroupList", client);
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroups(response.getJSONArray("groups"));
    }
}
