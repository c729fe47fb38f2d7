/*
 * Sends a search key and a page index. The "groups" array of a status-200 answer is mapped into
 * TaldelorGroup objects with toGroups.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: List<TaldelorGroup>, one page of the groups whose name holds the key.
 */
public class SearchGroupCommand extends JsonCommand {
    public SearchGroupCommand(TaldelorClient client) {
        super("SearchGroup", client);
    }

    public final void prepare(String key, int pageIndex) {
        // PageIndex is sent as a decimal string. No page size is sent.
        addParam("Key", key);
        addParam("PageIndex", String.valueOf(pageIndex));
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroups(response.getJSONArray("groups"));
    }
}
