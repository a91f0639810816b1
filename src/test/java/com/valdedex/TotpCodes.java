/*
 * Computes the current six-digit TOTP code for a base32 secret so tests can answer the two-factor
 * prompt: the secret becomes an HMAC-SHA256 key, the current 30-second step is hashed, and the
 * hash is truncated.
 */
package com.valdedex;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Computes the current TOTP code for a shown secret, as an authenticator app would. */
public final class TotpCodes {

    private TotpCodes() { }

    public static String now(String base32Secret) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Five bits per character, so a 32-character secret gives 160 bits, a 20-byte key.
        byte[] key = new byte[base32Secret.length() * 5 / 8];
        int buffer = 0, bits = 0, idx = 0;
        for (char c : base32Secret.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key[idx++] = (byte) (buffer >> bits);
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low nibble of the last byte picks where 4 bytes are read; after masking the sign
        // bit, 123456789 % 1000000 gives 456789, and 42 would print as 000042.
        int offset = hash[hash.length - 1] & 0xF;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        return String.format("%06d", binary % 1000000);
    }
}
