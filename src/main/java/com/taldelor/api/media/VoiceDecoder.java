package com.taldelor.api.media;

/**
 * Decodes one AMR-NB frame (header byte + payload) into 160 samples. SKELETON: the voice issue
 * fills it.
 */
public interface VoiceDecoder {
    void initialize();

    void decode(byte[] frame, short[] samples, int frames);

    void release();
}
