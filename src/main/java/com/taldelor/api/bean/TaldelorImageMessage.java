/*
 * An image message known only by the URL to download it from. Id, time, target and sender are held
 * by TaldelorMessage.
 */
package com.taldelor.api.bean;

public class TaldelorImageMessage extends TaldelorMessage {
    private String downloadUrl;

    public TaldelorImageMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
