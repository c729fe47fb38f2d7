package com.taldelor.api.net.command;

import android.graphics.Bitmap;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Creates a group owned by the acting user; the picture goes as a base64 PNG. Result: the new
 * TaldelorGroup with its id and head URL.
 */
public class CreateGroupCommand extends JsonCommand {
    public CreateGroupCommand(TaldelorClient client) {
        super("CreateGroup", client);
    }

    public final void prepare(TaldelorGroup group, Bitmap picture) {
        addGroupParams(group, picture);
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toGroup(response.getJSONObject("group"));
    }
}
