package com.taldelor.api;

/**
 * Playback of a voice stream started by startPlayStream.
 */
public interface TaldelorStreamPlayListener {
    void onPlayStart();

    void onPlaying(float finishRatio);

    void onPlayStop();
}
