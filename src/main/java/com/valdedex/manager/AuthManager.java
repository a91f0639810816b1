package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.core.util.HashUtil;
import com.valdedex.util.ColorUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Registration and password login. Both answer with a result code string on a background thread;
 * the callers move back to the main thread before touching the player.
 */
public class AuthManager {

    private final ValdeDex plugin;
    private final DatabaseManager databaseManager;
    private final SessionManager sessionManager;
    private final RateLimiter rateLimiter;

    public AuthManager(ValdeDex plugin, DatabaseManager databaseManager, SessionManager sessionManager,
                       RateLimiter rateLimiter) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.sessionManager = sessionManager;
        this.rateLimiter = rateLimiter;
    }

    /**
     * True while a session exists, which includes a player still owing their TOTP code.
     */
    public boolean isAuthenticated(Player player) {
        return sessionManager.isAuthenticated(player.getUniqueId());
    }

    public CompletableFuture<Boolean> isRegistered(UUID uuid) {
        return databaseManager.getPlayerData(uuid).thenApply(data -> data != null);
    }

    /**
     * Codes: success, password-mismatch, password-length, password-unsafe, already-registered,
     * database-error. Success stores the account and creates the session.
     */
    public CompletableFuture<String> register(Player player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();

        if (!password.equals(confirmPassword))
            return CompletableFuture.completedFuture("password-mismatch");
        if (!plugin.getPasswordValidator().isValid(password))
            return CompletableFuture.completedFuture("password-length");
        if (plugin.getPasswordValidator().isUnsafe(password))
            return CompletableFuture.completedFuture("password-unsafe");

        return isRegistered(uuid).thenCompose(registered -> {
            if (registered) return CompletableFuture.completedFuture("already-registered");
            return HashUtil.hashPasswordAsync(password).thenCompose(hashed ->
                databaseManager.registerPlayer(uuid, hashed, HashUtil.hashIP(ip)).thenApply(stored -> {
                    if (!stored) return "database-error";
                    sessionManager.createSession(player);
                    // The captcha solved before registering had no row to be stored in.
                    if (plugin.getCaptchaManager().isEnabled()) databaseManager.updateCaptchaTime(uuid);
                    plugin.getLoggerUtil().log("REGISTER: " + player.getName() + " (" + uuid + ")");
                    return "success";
                })
            );
        });
    }

    /**
     * Codes: success, not-registered, wrong-password:N (attempts left), account-locked:S and
     * ip-banned:S (seconds left), kicked (this failure locked the account and the player was
     * kicked). The check waits RateLimiter's growing delay after earlier failures. A right password
     * creates the session and, for a TOTP account, marks the code as pending.
     */
    public CompletableFuture<String> login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();

        if (rateLimiter.isIPBanned(ip))
            return CompletableFuture.completedFuture("ip-banned:" + rateLimiter.getIPBanTimeRemaining(ip));
        if (rateLimiter.isLocked(uuid))
            return CompletableFuture.completedFuture("account-locked:" + rateLimiter.getLockTimeRemaining(uuid));

        Executor delayed = CompletableFuture.delayedExecutor(rateLimiter.getLoginDelay(uuid), TimeUnit.MILLISECONDS);
        return databaseManager.getPlayerData(uuid).thenComposeAsync(data -> {
            if (data == null) return CompletableFuture.completedFuture("not-registered");
            return HashUtil.checkPasswordAsync(password, data.getHashedPassword()).thenApply(matches -> {
                if (!matches) {
                    rateLimiter.recordFailedAttempt(uuid, ip);
                    databaseManager.updateFailedAttempts(uuid, rateLimiter.getFailedAttempts(uuid));
                    plugin.getLoggerUtil().log("FAILED LOGIN: " + player.getName() + " (" + ip + ")");
                    if (rateLimiter.isLocked(uuid)) {
                        databaseManager.updateLockStatus(uuid, true);
                        String reason = msg("messages.login-account-locked")
                            .replace("%time%", String.valueOf(rateLimiter.getLockTimeRemaining(uuid)));
                        plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer(reason));
                        return "kicked";
                    }
                    return "wrong-password:" + rateLimiter.getRemainingAttempts(uuid);
                }
                sessionManager.createSession(player);
                if (plugin.getTOTPManager().hasTOTP(uuid)) plugin.getTOTPManager().setPendingTOTP(uuid, true);
                return "success";
            });
        }, delayed);
    }

    /**
     * Finishes every successful login or registration, on the main thread. While the TOTP code is
     * still pending it only asks for it and the player stays held; TOTPCommand clears the flag and
     * calls this again.
     */
    public void completeAuthentication(Player player) {
        UUID uuid = player.getUniqueId();
        if (plugin.getTOTPManager().isPendingTOTP(uuid)) {
            player.sendMessage(msg("messages.totp-required"));
            return;
        }
        String ip = player.getAddress().getAddress().getHostAddress();
        rateLimiter.resetAttempts(uuid);
        rateLimiter.resetDuplicateJoin(uuid, ip);
        databaseManager.updateFailedAttempts(uuid, 0);
        databaseManager.updateLockStatus(uuid, false);
        databaseManager.updateLastLogin(uuid);
        databaseManager.updateIP(uuid, HashUtil.hashIP(ip));
        // A recovery code used up in memory stays used after a rejoin or restart.
        TOTPManager totp = plugin.getTOTPManager();
        if (totp.hasTOTP(uuid)) databaseManager.enableTOTP(uuid, totp.getSecret(uuid), totp.getRecoveryCodesString(uuid));
        plugin.getTitleManager().stopReminder(uuid);
        plugin.getBossBarManager().removeBossBar(player);
        plugin.getLoggerUtil().log("LOGIN: " + player.getName() + " (" + ip + ")");
    }

    private String msg(String key) {
        String prefix = plugin.getMessagesConfig().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessagesConfig().getString(key, key));
    }
}
