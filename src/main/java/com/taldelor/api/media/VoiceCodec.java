package com.taldelor.api.media;

/**
 * AMR-NB decoder over libopencore-amrnb (src/main/c/voice_codec.c).
 */
public class VoiceCodec implements VoiceDecoder {
    static {
        System.loadLibrary("voicecodec");
    }

    private long state;

    @Override
    public void initialize() {
        state = nativeInit();
    }

    /** Decodes frames frames that follow one another in frame, 160 samples each. */
    @Override
    public void decode(byte[] frame, short[] samples, int frames) {
        nativeDecode(state, frame, samples, frames);
    }

    @Override
    public void release() {
        nativeRelease(state);
        state = 0;
    }

    private static native long nativeInit();

    private static native void nativeDecode(long state, byte[] frame, short[] samples, int frames);

    private static native void nativeRelease(long state);
}
