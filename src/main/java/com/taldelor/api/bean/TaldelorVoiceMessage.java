package com.taldelor.api.bean;

import java.io.ByteArrayOutputStream;

/**
 * A recorded voice message: AMR frames in voiceData, its length in ms, and the URL receivers
 * download the frames from.
 */
public class TaldelorVoiceMessage extends TaldelorMessage {
    private long duration;
    private transient ByteArrayOutputStream voiceData;
    private String downloadUrl;

    public TaldelorVoiceMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
        super(id, time, target, sender);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public ByteArrayOutputStream getVoiceData() {
        return voiceData;
    }

    public void setVoiceData(ByteArrayOutputStream voiceData) {
        this.voiceData = voiceData;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
