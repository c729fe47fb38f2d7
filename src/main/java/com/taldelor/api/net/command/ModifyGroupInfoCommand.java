package com.taldelor.api.net.command;

import android.graphics.Bitmap;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Changes a group's name, info, limit, approval and (when given) picture; the owner's act only.
 * Result: the group as the server now holds it.
 */
public class ModifyGroupInfoCommand extends JsonCommand {
    public ModifyGroupInfoCommand(TaldelorClient client) {
        super("ModifyGroupInfo", client);
    }

    public final void prepare(TaldelorGroup group, Bitmap picture) {
        addParam("GroupID", group.getGroupId());
        addGroupParams(group, picture);
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroup(response.getJSONObject("group"));
    }
}
