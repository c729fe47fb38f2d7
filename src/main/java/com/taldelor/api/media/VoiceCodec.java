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

    /** Decodes frameCount frames that follow one another in encoded, 160 samples each. */
    @Override
    public void decode(byte[] encoded, short[] samples, int frameCount) {
        nativeDecode(state, encoded, samples, frameCount);
    }

    @Override
    public void release() {
        nativeRelease(state);
        state = 0;
    }

    private static native long nativeInit();

    private static native void nativeDecode(long state, byte[] encoded, short[] samples, int frameCount);

    private static native void nativeRelease(long state);
}
