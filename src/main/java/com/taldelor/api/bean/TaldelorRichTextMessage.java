/*
 * A message whose rich text is raw bytes set after construction. The other fields are held by
 * TaldelorMessage.
 */
package com.taldelor.api.bean;

public class TaldelorRichTextMessage extends TaldelorMessage {
    private byte[] richText;

    public TaldelorRichTextMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public byte[] getRichText() {
        return richText;
    }

    public void setRichText(byte[] richText) {
        this.richText = richText;
    }
}
