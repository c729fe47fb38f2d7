package com.taldelor.api.media;

import com.taldelor.api.codec.io.binary.ShortCodec;

/**
 * Reads the 7-byte frame header (type, length, message id, sequence) and, as an instance, holds one
 * decoded 20 ms voice frame queued in PlayCenter; a frame without samples ends its session.
 */
public final class HeaderCodec {
    short[] samples;
    int length;
    PlayCenter.VoiceSession session;

    public HeaderCodec(short[] samples, int offset, int length) {
        this.samples = samples;
        this.length = length;
    }

    public static int readLength(byte[] header) {
        return ShortCodec.fromBytes(header, 1);
    }

    public static int readMessageId(byte[] header) {
        return ShortCodec.fromBytes(header, 3);
    }

    /** The message id, which picks the packet class. */
    public static int readCommand(byte[] header) {
        return readMessageId(header);
    }

    public static int readSequence(byte[] header) {
        return ShortCodec.fromBytes(header, 5);
    }
}
