package com.taldelor.api.media;

/**
 * What VoiceRecorder reports: start, each encoded chunk with its length in ms, and stop.
 */
public interface RecordListener {
    void onTalkStart(VoiceRecorder recorder);

    void onVoiceData(VoiceRecorder recorder, byte[] buffer, int offset, int size, long duration);

    void onTalkStop(VoiceRecorder recorder, Exception e);
}
