package com.taldelor.api.media;

/**
 * Decodes AMR-NB frames (header byte + payload) into 160 samples each.
 */
public interface VoiceDecoder {
    void initialize();

    void decode(byte[] encoded, short[] samples, int frameCount);

    void release();
}
