package com.taldelor.api.media;

/**
 * Voice effect of a talk: the recorder's gain (pitch) and noise level (tempo).
 */
public enum WhineMode {
    DEFAULT(0f, 0);

    private final float pitch;
    private final int tempo;

    WhineMode(float pitch, int tempo) {
        this.pitch = pitch;
        this.tempo = tempo;
    }

    public float getPitch() {
        return pitch;
    }

    public int getTempo() {
        return tempo;
    }
}
