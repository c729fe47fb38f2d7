/*
 * Builds the request that hands a group to the user whose account is given, then turns the
 * server's reply into a result code for the waiting caller. The client constructor sets AppKey and
 * UID, and prepare then adds GroupID and Account; both must run before the command is sent.
 * parseResponse reads the whole reply, passes it through encrypt and reads the JSON status, then
 * maps it to a client-side code that notifyResult stores on the future. Transport failures arrive
 * through onFailure, which reports code 304.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;
import com.taldelor.api.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 转让群主
 * 
 *
 */
public class ChangeGroupOwnerCommand extends BaseCommand implements Command {
    private static String COMMAND_NAME = "ChangeGroupOwner";
    private TaldelorGroup group;
    private TaldelorUser user;
    /**
     * Last status read from the reply; it stays 0 until parseResponse sees a non-empty body.
     */
    private int resultCode = 0;

    public ChangeGroupOwnerCommand() {
        super(COMMAND_NAME);
    }

    /** The acting user is the client's, sent as AppKey and UID. */
    public ChangeGroupOwnerCommand(TaldelorClient client) {
        this();
        addParam("AppKey", client.getAppKey());
        addParam(PARAM_UID, client.getUsername());
    }

    /**
     * Keeps group and user so later callbacks can hand them to notifyResult; both must be non-null
     * because their IDs are read here.
     */
    public final void prepare(TaldelorGroup group, TaldelorUser user) {
        this.group = group;
        this.user = user;

        addParam("GroupID", group.getGroupId());
        addParam("Account", user.getUsername());
    }

    /**
     * Only the code reaches the future; the group and user arguments are not used. Locking on the
     * command serialises writes coming from parsing and failure callbacks.
     */
    public void notifyResult(TaldelorGroup group, TaldelorUser user,
            int resultCode) {
        synchronized (this) {
            getFuture().setCode(resultCode);
        }
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final boolean parseResponse(InputStream is, long handler) {
        try {
            BufferedInputStream reader = new BufferedInputStream(is);
            // Reads in 1024-byte chunks until end of stream, so the full body is in memory before
            // decoding.
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((count = reader.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            byte[] body = out.toByteArray();
            // When needsEncryption is false, this leaves the bytes as they are.
            body = encrypt(body);
            String info = StringUtil.getString(body);
            if (!StringUtil.isEmpty(info)) {
                JsonResponse response = new JsonResponse(info);
                // Example: a reply of {"status":404} sets resultCode to 404 and the chain below
                // reports 501; a status matching no branch reports 9999.
                resultCode = response.getInt("status");

                if (resultCode == STATUS_OK) {
                    // Success is reported as code 0, with the group; every other branch passes
                    // null for the group.
                    notifyResult(group, user, 0);
                } else if (resultCode == STATUS_UNAVAILABLE) {
                    notifyResult(null, user, 700);
                } else if (resultCode == STATUS_REDIRECT) {
                    notifyResult(null, user, 301);
                } else if (resultCode == STATUS_SERVER_ERROR) {
                    notifyResult(null, user, 800);
                } else if (resultCode == STATUS_PAYMENT_REQUIRED) {
                    notifyResult(null, user, 421);
                } else if (resultCode == STATUS_FORBIDDEN) {
                    notifyResult(null, user, 420);
                } else if (resultCode == STATUS_UNAUTHORIZED) {
                    notifyResult(null, user, 306);
                } else if (resultCode == STATUS_NOT_FOUND) {
                    notifyResult(null, user, 501);
                } else {
                    notifyResult(null, user, 9999);
                }
            } else {
                // An empty reply body is treated like an unknown status.
                notifyResult(null, user, 9999);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(null, user, 304);
        } finally {
            // The stream is closed here whatever the outcome, so callers must not reuse it.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns true in every case; the outcome travels only through the future's code.
        return true;
    }

    @Override
    public final void onFailure(int status) {
        notifyResult(group, user, 304);
    }

}
