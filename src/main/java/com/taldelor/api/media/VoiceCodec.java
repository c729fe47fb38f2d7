package com.taldelor.api.media;

/**
 * SKELETON: the voice issue makes this the AMR-NB decoder over libopencore-amrnb.
 */
public class VoiceCodec implements VoiceDecoder {
    @Override
    public void initialize() {
    }

    @Override
    public void decode(byte[] frame, short[] samples, int frames) {
    }

    @Override
    public void release() {
    }
}
