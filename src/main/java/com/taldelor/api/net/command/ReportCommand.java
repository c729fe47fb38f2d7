package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;

/**
 * Reports a user for one message: category, reason, the message's content type (MessageContentType
 * ordinal), its content (text, or the download URL of a voice or image) and record id. No result.
 */
public class ReportCommand extends JsonCommand {
    public ReportCommand(TaldelorClient client, TaldelorUser reportTarget) {
        super("Report", client);
    }

    public final void prepare(int category, String reason, int contentType, String content, String username, String recordId) {
        addParam("Category", String.valueOf(category));
        addParam("Reason", reason);
        addParam("ContentType", String.valueOf(contentType));
        addParam("Content", content);
        addParam("Account", username);
        addParam("RecordID", recordId);
    }
}
