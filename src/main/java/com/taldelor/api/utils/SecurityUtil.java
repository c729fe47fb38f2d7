package com.taldelor.api.utils;

/**
 * The command body cipher: XOR with the key's bytes, so the same call encrypts and decrypts. An
 * empty key leaves the body as it is.
 */
public final class SecurityUtil {
    private SecurityUtil() {
    }

    public static byte[] encrypt(String key, byte[] body) {
        if (StringUtil.isEmpty(key)) {
            return body;
        }
        byte[] k = StringUtil.getBytes(key);
        byte[] out = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            out[i] = (byte) (body[i] ^ k[i % k.length]);
        }
        return out;
    }
}
