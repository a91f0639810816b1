/*
 * Tracks which proxy players have passed login, using two concurrent UUID sets: one for fully
 * authenticated players and one for players whose password matched but who still owe a TOTP code.
 * It also runs the login, register, password-change and unregister flows against the database,
 * rate limiter and TOTP manager. Each flow returns a CompletableFuture of a short status string,
 * and some statuses carry a value after a colon, such as remaining attempts or lock time. Login
 * checks the rate limits, loads the stored record, checks the hash asynchronously, and then either
 * marks TOTP as pending or calls completeLogin.
 */
package com.valdedex.bungee.manager;

import com.valdedex.core.manager.CoreDatabaseManager;
import com.valdedex.core.manager.CoreRateLimiter;
import com.valdedex.core.manager.CoreTOTPManager;
import com.valdedex.core.model.PlayerData;
import com.valdedex.core.util.HashUtil;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Gère l'état d'authentification de tous les joueurs connectés au proxy.
 * Utilise CoreDatabaseManager pour les accès base de données.
 */
public class BungeeAuthManager {

    /**
     * The database calls return futures that the flows below chain together; the rate limiter
     * counts failures per UUID and per IP; the TOTP manager decides whether a second step is
     * required.
     */
    private final CoreDatabaseManager db;
    private final CoreRateLimiter rateLimiter;
    private final CoreTOTPManager totpManager;

    // UUID des joueurs authentifiés sur le proxy
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();

    // UUID des joueurs qui ont entré leur mot de passe mais attendent le TOTP
    private final Set<UUID> pendingTOTP = ConcurrentHashMap.newKeySet();

    /**
     * These are inclusive bounds checked by register and changePassword, so a password of exactly
     * the minimum or maximum length is accepted.
     */
    private final int minPasswordLength;
    private final int maxPasswordLength;

    public BungeeAuthManager(CoreDatabaseManager db, CoreRateLimiter rateLimiter,
                             CoreTOTPManager totpManager, int minPasswordLength, int maxPasswordLength) {
        this.db             = db;
        this.rateLimiter    = rateLimiter;
        this.totpManager    = totpManager;
        this.minPasswordLength = minPasswordLength;
        this.maxPasswordLength = maxPasswordLength;
    }

    // ── État d'authentification ──────────────────────────────────────────────

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.contains(uuid);
    }

    /**
     * Also clears the TOTP wait, so a player who finishes the second step no longer counts as
     * pending.
     */
    public void setAuthenticated(UUID uuid) {
        authenticated.add(uuid);
        pendingTOTP.remove(uuid);
    }

    /**
     * Clears both sets; unregister and logout call it.
     */
    public void removeAuthenticated(UUID uuid) {
        authenticated.remove(uuid);
        pendingTOTP.remove(uuid);
    }

    public boolean isPendingTOTP(UUID uuid) {
        return pendingTOTP.contains(uuid);
    }

    /**
     * Leaves the authenticated set untouched, so the player stays unauthenticated until
     * setAuthenticated or completeLogin runs.
     */
    public void setPendingTOTP(UUID uuid) {
        pendingTOTP.add(uuid);
    }

    // ── Données joueur (délégation à CoreDatabaseManager) ────────────────────

    public CompletableFuture<Boolean> isRegistered(UUID uuid) {
        // A player counts as registered when the database returns a non-null PlayerData for the
        // UUID.
        return db.getPlayerData(uuid).thenApply(data -> data != null);
    }

    // ── Logique métier ───────────────────────────────────────────────────────

    public CompletableFuture<String> login(ProxiedPlayer player, String password) {
        UUID uuid = player.getUniqueId();
        // The plain IP text feeds the rate limiter's ban check, while only its HashUtil.hashIP
        // form is ever written to the database.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Both limit checks run before any database read, so a locked account gets an immediate
        // status such as "account-locked:" followed by the remaining lock time.
        if (rateLimiter.isLocked(uuid))
            return CompletableFuture.completedFuture("account-locked:" + rateLimiter.getLockTimeRemaining(uuid));
        if (rateLimiter.isIPBanned(ip))
            return CompletableFuture.completedFuture("ip-banned:" + rateLimiter.getIPBanTimeRemaining(ip));

        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null) return CompletableFuture.completedFuture("not-registered");

            return HashUtil.checkPasswordAsync(password, data.getHashedPassword())
                .thenApply(matches -> {
                    if (!matches) {
                        // A mismatch is recorded against both the UUID and the IP, and the new
                        // count is persisted. If this failure triggered a lock, the lock is stored
                        // and "kicked" is returned instead of a remaining count.
                        rateLimiter.recordFailedAttempt(uuid, ip);
                        db.updateFailedAttempts(uuid, rateLimiter.getFailedAttempts(uuid));
                        if (rateLimiter.isLocked(uuid)) {
                            db.updateLockStatus(uuid, true);
                            return "kicked";
                        }
                        // For example, "wrong-password:2" tells the caller that two attempts
                        // remain.
                        return "wrong-password:" + rateLimiter.getRemainingAttempts(uuid);
                    }

                    // Mot de passe correct — vérifier TOTP si activé
                    if (totpManager.hasTOTP(uuid)) {
                        // Attempts are not reset and completeLogin is not called here; the player
                        // stays in the pending set only.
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
        // Clearing the manual-logout flag and storing the current IP hash re-enable the IP
        // comparison in verifyAutoLogin for the next connection.
        rateLimiter.resetAttempts(uuid);
        setAuthenticated(uuid);
        db.updateLastLogin(uuid);
        db.updateIP(uuid, HashUtil.hashIP(ip));
        db.setManualLogout(uuid, false);
    }

    public CompletableFuture<String> register(ProxiedPlayer player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();

        // These synchronous checks return before any database or hashing work, and the mismatch
        // check comes before the length check.
        if (!password.equals(confirmPassword))
            return CompletableFuture.completedFuture("password-mismatch");
        if (password.length() < minPasswordLength || password.length() > maxPasswordLength)
            return CompletableFuture.completedFuture("password-length");

        // Hashing only happens once no record exists. A false result from registerPlayer maps to
        // "database-error", while success authenticates the player immediately, without a TOTP
        // step.
        return isRegistered(uuid).thenCompose(registered -> {
            if (registered) return CompletableFuture.completedFuture("already-registered");

            return HashUtil.hashPasswordAsync(password).thenCompose(hashed ->
                db.registerPlayer(uuid, hashed, HashUtil.hashIP(ip))
                    .thenApply(success -> {
                        if (!success) return "database-error";
                        setAuthenticated(uuid);
                        return "success";
                    })
            );
        });
    }

    public CompletableFuture<String> changePassword(ProxiedPlayer player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();
        // Only the new password's length is checked; the old one just has to match the stored
        // hash.
        if (newPassword.length() < minPasswordLength || newPassword.length() > maxPasswordLength)
            return CompletableFuture.completedFuture("password-length");

        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null) return CompletableFuture.completedFuture("not-registered");
            return HashUtil.checkPasswordAsync(oldPassword, data.getHashedPassword())
                .thenCompose(matches -> {
                    if (!matches) return CompletableFuture.completedFuture("wrong-password");
                    // handle turns a failed update into "database-error" instead of passing on an
                    // exceptional future.
                    return HashUtil.hashPasswordAsync(newPassword).thenCompose(hashed -> db.updatePassword(uuid, hashed)
                        .handle((rows, e) -> e == null ? "success" : "database-error"));
                });
        });
    }

    public CompletableFuture<String> unregister(ProxiedPlayer player, String password) {
        UUID uuid = player.getUniqueId();
        return db.getPlayerData(uuid).thenCompose(data -> {
            if (data == null) return CompletableFuture.completedFuture("not-registered");
            return HashUtil.checkPasswordAsync(password, data.getHashedPassword())
                .thenApply(matches -> {
                    if (!matches) return "wrong-password";
                    // With a correct password, the stored record is deleted and both in-memory
                    // marks are cleared.
                    db.deletePlayer(uuid);
                    removeAuthenticated(uuid);
                    return "success";
                });
        });
    }

    /** Vérifie si le joueur peut être auto-connecté via IP. */
    public boolean verifyAutoLogin(ProxiedPlayer player, PlayerData data) {
        // Auto-login needs a stored IP hash equal to the hash of the current address and no
        // manual-logout flag; null data or a null stored hash yields false.
        if (data == null) return false;
        String ip = player.getAddress().getAddress().getHostAddress();
        return data.getHashedIP() != null
            && data.getHashedIP().equals(HashUtil.hashIP(ip))
            && !data.isManualLogout();
    }

    public boolean isPremiumUUID(UUID uuid) {
        // Only version-4 UUIDs, the randomly generated kind, return true.
        return uuid.version() == 4;
    }

    /** Déconnexion manuelle — désauthentifie le joueur. */
    public void logout(UUID uuid) {
        // The manual-logout flag makes verifyAutoLogin refuse IP-based login until completeLogin
        // clears the flag again.
        removeAuthenticated(uuid);
        db.setManualLogout(uuid, true);
    }
}
