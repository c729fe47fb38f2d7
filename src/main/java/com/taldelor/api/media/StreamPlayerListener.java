package com.taldelor.api.media;

/**
 * What StreamPlayer reports while it plays a stream; progress is in ms.
 */
public interface StreamPlayerListener {
    void onStreamPlayStart();

    void onStreamPlaying(float progress);

    void onStreamPlayStop();
}
