/*
 * A plain text message. Received text is replaced by SyncCommand.filter's result before listeners
 * see it.
 */
package com.taldelor.api.bean;

public class TaldelorTextMessage extends TaldelorMessage {
    private String text;

    public TaldelorTextMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
