package com.valdedex.core.util;

import org.mindrot.jbcrypt.BCrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Password hashing with BCrypt on an executor of its own, so the slow hash never runs on a server
 * thread, and one-way IP hashing. BCrypt reads at most 72 bytes of a password, which is why
 * passwords are capped at 71 characters.
 */
public final class HashUtil {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ValdeDex-Hash");
        t.setDaemon(true);
        return t;
    });

    private HashUtil() { }

    public static CompletableFuture<String> hashPasswordAsync(String password) {
        return CompletableFuture.supplyAsync(() -> BCrypt.hashpw(password, BCrypt.gensalt()), EXECUTOR);
    }

    /**
     * A missing or malformed stored hash answers false rather than failing the future.
     */
    public static CompletableFuture<Boolean> checkPasswordAsync(String password, String hashed) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return hashed != null && BCrypt.checkpw(password, hashed);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }, EXECUTOR);
    }

    /**
     * SHA-256 as lowercase hex. The same address always gives the same hash, so stored hashes can
     * be compared and counted without keeping the address itself.
     */
    public static String hashIP(String ip) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ip.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void shutdown() {
        EXECUTOR.shutdown();
    }
}
