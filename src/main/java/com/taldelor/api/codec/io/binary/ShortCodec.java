/*
 * Converts ints to two big-endian bytes and back; 0x1234 becomes {0x12, 0x34}, and fromBytes
 * returns 0 to 65535.
 */
package com.taldelor.api.codec.io.binary;

/**
 * 16-bit fields of the frame header, big-endian.
 */
public final class ShortCodec {
    private ShortCodec() {
    }

    public static byte[] toBytes(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static int fromBytes(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
