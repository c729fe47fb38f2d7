/*
 * Looks up one user's profile by account name. Once the server answers with status 200, toUser
 * converts the answer's "user" object.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: the TaldelorUser with nickname, icon URL, sex and extra info.
 */
public class GetUserInfoCommand extends JsonCommand {
    public GetUserInfoCommand(TaldelorClient client, AbsHttpQueue httpQueue) {
        super("GetUserInfo", client);
    }

    public final void prepare(TaldelorUser user) {
        // Only the user name is sent. The result is a new TaldelorUser built from the answer, not
        // the object passed in here.
        addParam("Account", user.getUsername());
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toUser(response.getJSONObject("user"));
    }
}
