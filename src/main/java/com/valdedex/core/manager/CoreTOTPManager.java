/*
 * Keeps each player's TOTP secret and recovery codes in two concurrent maps keyed by UUID, and
 * checks submitted codes against them. A secret is 20 random bytes in Base32. It is passed with
 * codes from generateRecoveryCodes to enableTOTP, and getQRUrl turns it into an otpauth link.
 * verifyTOTP uses up a matching recovery code, or else recomputes the HMAC-SHA256 code for three
 * 30-second steps. loadFromDatabase and getRecoveryCodesString convert the code set to and from
 * one comma-joined string.
 */
package com.valdedex.core.manager;

import com.valdedex.util.TokenUtil;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds TOTP secrets and recovery codes per player in memory only; loadFromDatabase fills them.
 * The proxies configure it through the constructor; TOTPManager reads the Bukkit config instead.
 */
public class CoreTOTPManager {

    private static final Logger LOGGER = Logger.getLogger("ValdeDex");

    private final int recoveryCodesAmount;
    private final String issuer;
    private final String qrGeneratorUrl;
    private final Map<UUID, String> totpSecrets = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> recoveryCodes = new ConcurrentHashMap<>();

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final String HMAC_ALGO = "HmacSHA256";
    private static final String BASE32_ENCODING_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public CoreTOTPManager(int recoveryCodesAmount, String issuer, String qrGeneratorUrl) {
        this.recoveryCodesAmount = recoveryCodesAmount;
        this.issuer = issuer;
        this.qrGeneratorUrl = qrGeneratorUrl;
    }

    protected int recoveryCodesAmount() {
        return recoveryCodesAmount;
    }

    protected String issuer() {
        return issuer;
    }

    protected String qrGeneratorUrl() {
        return qrGeneratorUrl;
    }

    protected Logger logger() {
        return LOGGER;
    }

    public String generateSecret() {
        // 160 bits divide evenly into 5-bit groups, so the secret is exactly 32 Base32 characters
        // with no partial group.
        byte[] bytes = new byte[20]; // 160 bits
        SECURE_RANDOM.nextBytes(bytes);
        return encodeBase32(bytes);
    }

    public Set<String> generateRecoveryCodes() {
        Set<String> codes = new HashSet<>();
        // The set drops repeated codes, so a repeat from generateCaptcha leaves fewer codes than
        // the configured amount.
        int amount = recoveryCodesAmount();
        for (int i = 0; i < amount; i++) {
            codes.add(TokenUtil.generateCaptcha(8));
        }
        return codes;
    }

    public void enableTOTP(UUID uuid, String secret, Set<String> codes) {
        totpSecrets.put(uuid, secret);
        recoveryCodes.put(uuid, codes);
    }

    public void disableTOTP(UUID uuid) {
        totpSecrets.remove(uuid);
        recoveryCodes.remove(uuid);
    }

    public boolean hasTOTP(UUID uuid) {
        return totpSecrets.containsKey(uuid);
    }

    public boolean verifyTOTP(UUID uuid, String code) {
        String secret = totpSecrets.get(uuid);
        // With no secret stored, recovery codes are not checked either.
        if (secret == null) return false;

        // Check recovery codes first
        Set<String> codes = recoveryCodes.get(uuid);
        if (codes != null) {
            for (String rc : codes) {
                if (constantTimeEquals(rc, code)) {
                    // This removes the code from the set held in the map, so it cannot be used
                    // again; returning at once stops the loop over the changed set.
                    codes.remove(rc); // Use up the recovery code
                    return true;
                }
            }
        }

        // Check TOTP
        try {
            // For example, 1,000,000,000,000 ms is 1,000,000,000 s, which gives step 33,333,333;
            // the loop then accepts steps 33,333,332 to 33,333,334, allowing about one step of
            // clock drift each way.
            long currentTime = (System.currentTimeMillis() / 1000) / 30;
            // Check current, previous, and next window
            for (int i = -1; i <= 1; i++) {
                String generated = generateTOTP(secret, currentTime + i);
                if (constantTimeEquals(generated, code)) return true;
            }
        } catch (Exception e) {
            logger().warning("[ValdeDex] TOTP verify error: " + e.getMessage());
        }
        return false;
    }

    /** The proxies keep the pending flag in their AuthManager; TOTPManager keeps one for Bukkit. */
    public void setPendingTOTP(UUID uuid, boolean pending) {
    }

    public String getQRUrl(String username, String secret) {
        String issuer = issuer();
        // algorithm=SHA256 tells authenticator apps to use the same HMAC as generateTOTP; the
        // issuer is both the label prefix and a parameter.
        String data = String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s&algorithm=SHA256",
                issuer, username, secret, issuer);
        // The whole otpauth URI is URL-encoded and put where the configured URL has {data}.
        return qrGeneratorUrl().replace("{data}", URLEncoder.encode(data, StandardCharsets.UTF_8));
    }

    // ---- HMAC-SHA256 TOTP Generation ----
    private String generateTOTP(String secret, long time) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] key = decodeBase32(secret);
        // The counter is an 8-byte big-endian value, as TOTP requires.
        byte[] data = ByteBuffer.allocate(8).putLong(time).array();

        Mac mac = Mac.getInstance(HMAC_ALGO);
        mac.init(new SecretKeySpec(key, HMAC_ALGO));
        byte[] hash = mac.doFinal(data);

        // Dynamic truncation: the low 4 bits of the last byte give an offset of 0 to 15, and
        // offset+3 stays inside the 32-byte SHA-256 result.
        int offset = hash[hash.length - 1] & 0xF;
        // Masking the first byte with 0x7F clears the sign bit, so binary is never negative.
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        // Keeps six digits, zero-padded; a remainder of 42 becomes 000042.
        return String.format("%06d", binary % 1000000);
    }

    private String encodeBase32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bitsLeft = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                bitsLeft -= 5;
                // Only the lowest 13 bits of buffer are ever read, so bits shifted off the top of
                // the int do not matter.
                sb.append(BASE32_ENCODING_TABLE.charAt((buffer >> bitsLeft) & 0x1F));
            }
        }
        if (bitsLeft > 0) {
            // Leftover bits are padded with zeros on the right; no '=' padding is added.
            sb.append(BASE32_ENCODING_TABLE.charAt((buffer << (5 - bitsLeft)) & 0x1F));
        }
        return sb.toString();
    }

    private byte[] decodeBase32(String input) {
        // Lowercase input is accepted, and spaces, '=' and other characters outside the alphabet
        // are dropped first.
        String upper = input.toUpperCase().replaceAll("[^A-Z2-7]", "");
        // Rounds down, so 32 characters give 20 bytes and trailing partial bits are ignored.
        int outputLen = (upper.length() * 5) / 8;
        byte[] result = new byte[outputLen];
        int buffer = 0, bitsLeft = 0, idx = 0;
        for (char c : upper.toCharArray()) {
            buffer = (buffer << 5) | BASE32_ENCODING_TABLE.indexOf(c);
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                bitsLeft -= 8;
                result[idx++] = (byte) ((buffer >> bitsLeft) & 0xFF);
            }
        }
        return result;
    }

    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        try {
            // Comparison time does not depend on where the bytes first differ.
            return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8)
            );
        } catch (Exception e) {
            return false;
        }
    }

    public void loadFromDatabase(UUID uuid, String secret, String codesStr) {
        // Codes are loaded only with a secret; an empty code string leaves any codes already in
        // the map for that player.
        if (secret != null && !secret.isEmpty()) {
            totpSecrets.put(uuid, secret);
            if (codesStr != null && !codesStr.isEmpty()) {
                Set<String> codes = new HashSet<>(Arrays.asList(codesStr.split(",")));
                recoveryCodes.put(uuid, codes);
            }
        }
    }

    public String getSecret(UUID uuid) {
        return totpSecrets.get(uuid);
    }

    public String getRecoveryCodesString(UUID uuid) {
        Set<String> codes = recoveryCodes.get(uuid);
        if (codes != null && !codes.isEmpty()) {
            return String.join(",", codes);
        }
        // An empty string stands for no codes, which loadFromDatabase reads back as none.
        return "";
    }
}
