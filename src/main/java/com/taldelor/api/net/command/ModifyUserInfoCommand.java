package com.taldelor.api.net.command;

import android.graphics.Bitmap;

import com.taldelor.api.bean.TaldelorSex;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Sets the acting user's nickname, sex, extra info and (when given) icon, a base64 PNG. Result: the
 * TaldelorUser as the server now holds it.
 */
public class ModifyUserInfoCommand extends JsonCommand {
    public ModifyUserInfoCommand(TaldelorClient client) {
        super("ModifyUserInfo", client);
    }

    public final void prepare(TaldelorUser user, Bitmap picture) {
        addParam("Account", user.getUsername());
        addParam("NickName", user.getNickName());
        addParam("Sex", String.valueOf(user.getSex() == null ? TaldelorSex.NOT_SET.ordinal() : user.getSex().ordinal()));
        addParam("ExtraInfo", user.getExtraInfo());
        addParam("Head", encodePicture(picture));
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toUser(response.getJSONObject("user"));
    }
}
