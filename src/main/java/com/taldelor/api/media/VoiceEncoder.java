package com.taldelor.api.media;

/**
 * AMR-NB encoder over libopencore-amrnb (src/main/c/voice_codec.c): MR475, 13 bytes per 160-sample
 * frame of 20 ms.
 */
public class VoiceEncoder {
    static {
        System.loadLibrary("voicecodec");
    }

    private long state;

    public void open() {
        state = nativeOpen();
    }

    /** The AMR-NB encoder has no noise or gain setting; WhineMode.DEFAULT asks for neither. */
    public void configure(int noiseLevel, float gain) {
    }

    /**
     * Encodes the whole 160-sample frames among samples samples from in[inOffset] into out.
     * Returns {20 ms units produced, bytes written to out}.
     */
    public short[] encode(short[] in, int inOffset, byte[] out, int samples, int a, int b) {
        int units = 0;
        int written = 0;
        for (; (units + 1) * 160 <= samples; units++) {
            written += nativeEncode(state, in, inOffset + units * 160, out, written);
        }
        return new short[] { (short) units, (short) written };
    }

    public void close() {
        nativeClose(state);
        state = 0;
    }

    private static native long nativeOpen();

    private static native int nativeEncode(long state, short[] in, int inOffset, byte[] out, int outOffset);

    private static native void nativeClose(long state);
}
