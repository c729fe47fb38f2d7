/*
 * Base of the JSON API commands. The constructor puts the acting user on the request.
 * parseResponse reads the whole stream, passes it through encrypt, parses it as a JsonResponse and
 * maps its status with codeOf. notifyResult then publishes the result and the code on the future
 * under the command's lock. Subclasses add parameters in prepare and override read to take their
 * result out of a 200 answer. The static helpers turn server JSON into groups and users, and build
 * the target-id and picture parameters that several commands share.
 */
package com.taldelor.api.net.command;

import android.graphics.Bitmap;
import android.util.Base64;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorSex;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A command answered with a JSON body. Its "status" becomes the future's code as
 * ChangeGroupOwnerCommand maps it (200→0, 310→700, 300→301, 500→800, 402→421, 403→420, 401→306,
 * 404→501, else 9999; a read or parse failure and onFailure give 304). On 200, read() gives what the
 * answer fetched as the future's result. The acting user goes with the request as AppKey and UID.
 */
public abstract class JsonCommand extends BaseCommand implements Command {

    /**
     * Sends no AppKey or UID. SyncCommand uses this form, because it has no client.
     */
    protected JsonCommand(String name) {
        super(name);
    }

    protected JsonCommand(String name, TaldelorClient client) {
        super(name);
        addParam("AppKey", client.getAppKey());
        addParam(PARAM_UID, client.getUsername());
    }

    /** What an answer of status 200 fetched; nothing by default. */
    protected Object read(JsonResponse response) throws Exception {
        return null;
    }

    /**
     * Example: status 402 maps to 421 and 404 maps to 501. Any status not listed becomes 9999.
     */
    public static int codeOf(int status) {
        switch (status) {
        case STATUS_OK: return 0;
        case STATUS_UNAVAILABLE: return 700;
        case STATUS_REDIRECT: return 301;
        case STATUS_SERVER_ERROR: return 800;
        case STATUS_PAYMENT_REQUIRED: return 421;
        case STATUS_FORBIDDEN: return 420;
        case STATUS_UNAUTHORIZED: return 306;
        case STATUS_NOT_FOUND: return 501;
        default: return 9999;
        }
    }

    /** The result is set before the code, so whoever waits on the code sees both. */
    protected final void notifyResult(int code, Object result) {
        // Synchronized on this because the caller sets the future while holding the same lock, as
        // SyncCommand.start does. The future is therefore assigned before getFuture() is read
        // here.
        synchronized (this) {
            getFuture().setResult(result);
            getFuture().setCode(code);
        }
    }

    @Override
    public boolean parseResponse(InputStream is, long handler) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The body is read to its end before decoding, so the JSON parser never sees a partial
            // body.
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // encrypt from BaseCommand is applied to the raw bytes before they become a string. A
            // body that comes out empty gives 9999, not 304.
            String info = StringUtil.getString(encrypt(out.toByteArray()));
            if (StringUtil.isEmpty(info)) {
                notifyResult(9999, null);
            } else {
                JsonResponse response = new JsonResponse(info);
                // getInt throws when status is missing, which ends in 304. read runs only when the
                // code is 0. An exception thrown from read also gives 304, with no result.
                int code = codeOf(response.getInt("status"));
                notifyResult(code, code == 0 ? read(response) : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(304, null);
        } finally {
            // The stream is closed whether parsing succeeded or not.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always returns true; the outcome is carried only by the future's code.
        return true;
    }

    @Override
    public void onFailure(int status) {
        // Any transport failure gives 304, whatever the status. DownloadResCommand differs here:
        // it maps 404 to 501.
        notifyResult(304, null);
    }

    /** A picture as the base64 of its PNG; empty for none. */
    static String encodePicture(Bitmap picture) {
        if (picture == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The id a target goes by on the server: user name, room id or group id. */
    static String targetId(TaldelorTargetable target) {
        // Checked in the order user, then room, then group. Any other non-null target is cast to
        // TaldelorGroup.
        if (target instanceof TaldelorUser) {
            return ((TaldelorUser) target).getUsername();
        }
        if (target instanceof TaldelorRoom) {
            return String.valueOf(((TaldelorRoom) target).getRoomID());
        }
        return target == null ? "" : ((TaldelorGroup) target).getGroupId();
    }

    final void addGroupParams(TaldelorGroup group, Bitmap picture) {
        // Used by ModifyGroupInfoCommand. Limit and approval go as decimal strings, and Head is
        // empty when no picture is given.
        addParam("GroupName", group.getGroupName());
        addParam("GroupInfo", group.getGroupInfo());
        addParam("Limit", String.valueOf(group.getLimit()));
        addParam("Approval", String.valueOf(group.getApproval()));
        addParam("Head", encodePicture(picture));
    }

    static TaldelorGroup toGroup(JSONObject g) throws JSONException {
        // id and owner are required, and getString throws if either is missing. head stays null
        // when absent. name and info take the optString default, and limit and approval default to
        // 0.
        TaldelorGroup group = new TaldelorGroup(g.getString("id"));
        group.setGroupName(g.optString("name"));
        group.setGroupInfo(g.optString("info"));
        group.setGroupHead(g.optString("head", null));
        group.setOwner(new TaldelorUser(g.getString("owner")));
        group.setLimit(g.optInt("limit"));
        group.setApproval(g.optInt("approval"));
        return group;
    }

    static List<TaldelorGroup> toGroups(JSONArray a) throws JSONException {
        List<TaldelorGroup> groups = new ArrayList<TaldelorGroup>();
        for (int i = 0; i < a.length(); i++) {
            groups.add(toGroup(a.getJSONObject(i)));
        }
        return groups;
    }

    static TaldelorUser toUser(JSONObject u) throws JSONException {
        // sex indexes TaldelorSex.values() directly, so a missing sex takes the first constant. A
        // value out of range throws ArrayIndexOutOfBoundsException, which parseResponse reports as
        // 304. id defaults to 0.
        TaldelorUser user = new TaldelorUser(u.getString("name"), u.optString("icon", null), u.optLong("id"),
                u.optString("nickname", null), TaldelorSex.values()[u.optInt("sex")]);
        user.setExtraInfo(u.optString("extra", null));
        return user;
    }

    static List<TaldelorUser> toUsers(JSONArray a) throws JSONException {
        List<TaldelorUser> users = new ArrayList<TaldelorUser>();
        for (int i = 0; i < a.length(); i++) {
            users.add(toUser(a.getJSONObject(i)));
        }
        return users;
    }
}
