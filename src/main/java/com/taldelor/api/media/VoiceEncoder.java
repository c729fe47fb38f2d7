package com.taldelor.api.media;

/**
 * SKELETON: the voice issue makes this the AMR-NB encoder over libopencore-amrnb.
 */
public class VoiceEncoder {
    public void open() {
    }

    public void configure(int noiseLevel, float gain) {
    }

    /** Returns {20 ms units produced, bytes written to out}. */
    public short[] encode(short[] in, int inOffset, byte[] out, int samples, int a, int b) {
        return new short[] { 0, 0 };
    }

    public void close() {
    }
}
