/*
 * Keeps in-memory login state for proxy players and runs password, registration and account
 * operations against the database. Two concurrent sets track who is authenticated and who passed
 * the password but still owes a TOTP code; setAuthenticated and removeAuthenticated both clear the
 * second set. The async operations return futures of status strings, some ending in a colon and a
 * number, which callers turn into messages. Failed passwords feed the rate limiter. completeLogin
 * records the hashed IP and clears the manual-logout flag that verifyAutoLogin checks on later
 * joins.
 */
package com.valdedex.velocity.manager;

import com.valdedex.core.manager.CoreDatabaseManager;
import com.valdedex.core.manager.CoreRateLimiter;
import com.valdedex.core.manager.CoreTOTPManager;
import com.valdedex.core.model.PlayerData;
import com.valdedex.core.util.HashUtil;
import com.velocitypowered.api.proxy.Player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class VelocityAuthManager {

    private final CoreDatabaseManager db;
    private final CoreRateLimiter rateLimiter;
    private final CoreTOTPManager totpManager;

    /**
     * Session flags per UUID, read and written from event handlers, scheduler tasks and future
     * callbacks.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingTOTP = ConcurrentHashMap.newKeySet();

    private final int minPasswordLength;
    private final int maxPasswordLength;
    private final boolean premiumEnabled;

    public VelocityAuthManager(CoreDatabaseManager db, CoreRateLimiter rateLimiter,
            CoreTOTPManager totpManager,
            int minPasswordLength, int maxPasswordLength, boolean premiumEnabled) {
        this.db = db;
        this.rateLimiter = rateLimiter;
        this.totpManager = totpManager;
        this.minPasswordLength = minPasswordLength;
        this.maxPasswordLength = maxPasswordLength;
        this.premiumEnabled = premiumEnabled;
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.contains(uuid);
    }

    public void setAuthenticated(UUID uuid) {
        authenticated.add(uuid);
        // A fully authenticated player no longer waits for a TOTP code.
        pendingTOTP.remove(uuid);
    }

    public void removeAuthenticated(UUID uuid) {
        authenticated.remove(uuid);
        pendingTOTP.remove(uuid);
    }

    public boolean isPendingTOTP(UUID uuid) {
        return pendingTOTP.contains(uuid);
    }

    public void setPendingTOTP(UUID uuid) {
        pendingTOTP.add(uuid);
    }

    public CompletableFuture<Boolean> isRegistered(UUID uuid) {
        // Completes true only when a stored row exists.
        return db.getPlayerData(uuid).thenApply(data -> data != null);
    }

    public CompletableFuture<String> login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String ip = player.getRemoteAddress().getAddress().getHostAddress();

        // Lock and IP ban are checked before any database read; each status carries the remaining
        // time after the colon.
        if (rateLimiter.isLocked(uuid)) {
            return CompletableFuture.completedFuture("account-locked:" + rateLimiter.getLockTimeRemaining(uuid));
        }

        if (rateLimiter.isIPBanned(ip)) {
            return CompletableFuture.completedFuture("ip-banned:" + rateLimiter.getIPBanTimeRemaining(ip));
        }

        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null) {
                return CompletableFuture.completedFuture("not-registered");
            }

            return HashUtil.checkPasswordAsync(password, data.getHashedPassword()).thenApply(matches -> {
                if (!matches) {
                    // The failure is recorded first, so the remaining count and the stored attempt
                    // total already include this attempt.
                    rateLimiter.recordFailedAttempt(uuid, ip);
                    int remaining = rateLimiter.getRemainingAttempts(uuid);
                    db.updateFailedAttempts(uuid, rateLimiter.getFailedAttempts(uuid));
                    // When this failure reaches the lockout, the lock is persisted and the caller
                    // gets "kicked" instead of a count.
                    if (rateLimiter.isLocked(uuid)) {
                        db.updateLockStatus(uuid, true);
                        return "kicked";
                    }
                    return "wrong-password:" + remaining;
                }

                // With TOTP set up, the password alone does not authenticate: the player is marked
                // pending and completeLogin waits for the code.
                if (totpManager.hasTOTP(uuid)) {
                    setPendingTOTP(uuid);
                    return "totp-required";
                }

                completeLogin(uuid, ip);
                return "success";
            });
        });
    }

    /** What a right password stores, and a right TOTP code once it has been asked for. */
    public void completeLogin(UUID uuid, String ip) {
        rateLimiter.resetAttempts(uuid);
        setAuthenticated(uuid);
        db.updateLastLogin(uuid);
        // This stored IP hash is what verifyAutoLogin compares on later joins.
        db.updateIP(uuid, HashUtil.hashIP(ip));
        // Clears the flag that logout sets, so IP auto-login works again.
        db.setManualLogout(uuid, false);
    }

    public CompletableFuture<String> register(Player player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();
        String ip = player.getRemoteAddress().getAddress().getHostAddress();

        // The mismatch check comes first: with a minimum of 6, "abc" and "abd" return
        // password-mismatch, not password-length.
        if (!password.equals(confirmPassword)) {
            return CompletableFuture.completedFuture("password-mismatch");
        }

        // Both bounds are inclusive: with 6 and 16, lengths 6 and 16 pass while 5 and 17 return
        // password-length.
        if (password.length() < minPasswordLength || password.length() > maxPasswordLength) {
            return CompletableFuture.completedFuture("password-length");
        }

        return isRegistered(uuid).thenCompose(registered -> {
            if (registered) {
                return CompletableFuture.completedFuture("already-registered");
            }

            return HashUtil.hashPasswordAsync(password).thenCompose(hashed -> db
                    .registerPlayer(uuid, hashed, HashUtil.hashIP(ip)).thenApply(success -> {
                        if (!success)
                            return "database-error";
                        // Registration authenticates at once without completeLogin, so attempt
                        // counters and last login are left as they are.
                        setAuthenticated(uuid);
                        return "success";
                    }));
        });
    }

    public CompletableFuture<String> changePassword(Player player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();

        if (newPassword.length() < minPasswordLength || newPassword.length() > maxPasswordLength) {
            return CompletableFuture.completedFuture("password-length");
        }

        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null)
                return CompletableFuture.completedFuture("not-registered");
            return HashUtil.checkPasswordAsync(oldPassword, data.getHashedPassword()).thenCompose(matches -> {
                if (!matches)
                    return CompletableFuture.completedFuture("wrong-password");
                // handle turns any failure of the update into "database-error"; the row count is
                // not looked at.
                return HashUtil.hashPasswordAsync(newPassword).thenCompose(hashed -> db.updatePassword(uuid, hashed)
                        .handle((rows, e) -> e == null ? "success" : "database-error"));
            });
        });
    }

    public CompletableFuture<String> unregister(Player player, String password) {
        UUID uuid = player.getUniqueId();
        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null)
                return CompletableFuture.completedFuture("not-registered");
            return HashUtil.checkPasswordAsync(password, data.getHashedPassword()).thenApply(matches -> {
                if (!matches)
                    return "wrong-password";
                // The player loses their session as well as their row, so they have to register
                // again.
                db.deletePlayer(uuid);
                removeAuthenticated(uuid);
                return "success";
            });
        });
    }

    public boolean verifyAutoLogin(Player player, PlayerData data, boolean autoLoginEnabled, long autoLoginExpiry) {
        if (!autoLoginEnabled)
            return false;
        if (data == null)
            return false;

        String ip = player.getRemoteAddress().getAddress().getHostAddress();

        // Auto-login needs the stored hash to equal the hash of the current IP; a null stored hash
        // never matches.
        if (data.getHashedIP() != null && data.getHashedIP().equals(HashUtil.hashIP(ip))) {
            if (data.isManualLogout())
                return false;

            // Check expiry if configured
            if (autoLoginExpiry > 0) {
                // lastLogin is in milliseconds; with an expiry of 86400, a last login 100000 s ago
                // gives elapsed 100000 > 86400, so false. An expiry of zero or less skips this
                // check.
                long elapsed = (System.currentTimeMillis() - data.getLastLogin()) / 1000;
                if (elapsed > autoLoginExpiry)
                    return false;
            }

            return true;
        }
        return false;
    }

    public boolean isPremiumUUID(UUID uuid) {
        // Online-mode UUIDs are random (v4), offline-mode UUIDs are name-based (v3)
        return uuid.version() == 4;
    }

    public boolean isPremiumEnabled() {
        return premiumEnabled;
    }

    public void logout(UUID uuid) {
        removeAuthenticated(uuid);
        // The manual-logout flag blocks IP auto-login until the next completeLogin clears it.
        db.setManualLogout(uuid, true);
    }
}
