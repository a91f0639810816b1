/*
 * Handles the TOTP command for authenticated players while TOTP is enabled in config. "enable"
 * creates a secret and recovery codes, optionally only after the account password is checked
 * asynchronously, and "disable" requires a valid current code. Any other first argument is taken
 * as a login code when the player has TOTP verification pending. State is kept both in the TOTP
 * manager and in the database. Password checks run off the main thread, and their messages and the
 * enabling step are scheduled back onto it. Wrong login codes feed the rate limiter, and a
 * resulting lock kicks the player.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.manager.TOTPManager;
import com.valdedex.util.ColorUtil;
import com.valdedex.core.util.HashUtil;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TOTPCommand implements CommandExecutor {

    private final ValdeDex plugin;
    private final TOTPManager totpManager;

    public TOTPCommand(ValdeDex plugin) {
        this.plugin = plugin;
        // The manager is fetched once here, so it must already exist when this command is
        // constructed.
        this.totpManager = plugin.getTOTPManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("messages.players-only"));
            return true;
        }
        Player player = (Player) sender;

        // getBoolean without a default gives false for a missing key unless the configuration
        // supplies one, so TOTP stays off until configured.
        if (!plugin.getConfig().getBoolean("main.totp.enabled")) {
            player.sendMessage(msg("messages.totp-disabled-server"));
            return true;
        }

        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.totp-not-logged"));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(msg("messages.totp-usage"));
            return true;
        }

        // Actions are matched case-insensitively, while the login path passes the raw args[0], not
        // this lower-cased copy, as the code.
        String action = args[0].toLowerCase();

        if (action.equals("enable")) {
            if (totpManager.hasTOTP(player.getUniqueId())) {
                player.sendMessage(msg("messages.totp-already-enabled"));
                return true;
            }
            // When a password is required it is the second argument; when it is not, extra
            // arguments after "enable" are ignored.
            if (args.length < 2 && plugin.getConfig().getBoolean("main.totp.totp-need-password")) {
                player.sendMessage(msg("messages.totp-usage"));
                return true;
            }

            if (plugin.getConfig().getBoolean("main.totp.totp-need-password")) {
                String password = args[1];
                // A null stored hash short-circuits to false without any hashing. Otherwise
                // checkPasswordAsync compares the given password with the hash, and its boolean
                // drives the next stage.
                plugin.getDatabaseManager().getPassword(player.getUniqueId()).thenCompose(hashedPassword -> {
                    if (hashedPassword == null)  {
                        plugin.getServer().getScheduler().runTask(plugin, () ->
                            player.sendMessage(msg("messages.changepassword-incorrect")));
                        return CompletableFuture.completedFuture(false);
                    }
                    return HashUtil.checkPasswordAsync(password, hashedPassword);
                }).thenAccept(valid -> {
                    if (!valid) {
                        plugin.getServer().getScheduler().runTask(plugin, () ->
                            player.sendMessage(msg("messages.changepassword-incorrect")));
                        return;
                    }
                    // enableTOTP sends messages and writes to the managers, so it is run on the
                    // main thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> enableTOTP(player));
                }).exceptionally(e -> {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.sendMessage(msg("messages.error-occurred")));
                    return null;
                });
            } else {
                enableTOTP(player);
            }
            return true;
        }

        if (action.equals("disable")) {
            // A player without TOTP set up who asks to disable it just gets the usage message.
            if (!totpManager.hasTOTP(player.getUniqueId())) {
                player.sendMessage(msg("messages.totp-usage"));
                return true;
            }
            if (args.length < 2) {
                player.sendMessage(msg("messages.totp-usage"));
                return true;
            }
            String code = args[1];
            // The code is checked against the active secret before both the in-memory and the
            // stored TOTP state are removed.
            if (totpManager.verifyTOTP(player.getUniqueId(), code)) {
                totpManager.disableTOTP(player.getUniqueId());
                plugin.getDatabaseManager().disableTOTP(player.getUniqueId());
                player.sendMessage(msg("messages.totp-disable-success"));
            } else {
                player.sendMessage(msg("messages.totp-wrong"));
            }
            return true;
        }

        // Verification during login
        if (totpManager.isPendingTOTP(player.getUniqueId())) {
            // Only reached when the first argument is neither enable nor disable; the argument is
            // passed unchanged to verifyTOTP.
            String code = args[0];
            if (totpManager.verifyTOTP(player.getUniqueId(), code)) {
                // On success the pending flag is cleared, authentication is completed, and the
                // player is returned to the saved location with the flag true.
                totpManager.setPendingTOTP(player.getUniqueId(), false);
                plugin.getAuthManager().completeAuthentication(player);
                player.sendMessage(msg("messages.login-success"));
                plugin.getPlayerListener().returnToSavedLocation(player, true);
            } else {
                // A wrong code counts as a failed login, so guessing ends in the same lock.
                plugin.getRateLimiter().recordFailedAttempt(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
                // The lock is checked right after recording, so the attempt that reaches the
                // threshold kicks at once, with the remaining whole seconds in %time%.
                if (plugin.getRateLimiter().isLocked(player.getUniqueId())) {
                    player.kickPlayer(msg("messages.login-account-locked")
                        .replace("%time%", String.valueOf(plugin.getRateLimiter().getLockTimeRemaining(player.getUniqueId()))));
                } else {
                    player.sendMessage(msg("messages.totp-wrong"));
                }
            }
            return true;
        }

        // Any other first argument, when no TOTP verification is pending, gets the usage message.
        player.sendMessage(msg("messages.totp-usage"));
        return true;
    }

    /**
     * Generates a new secret and recovery codes and stores them in memory and in the database,
     * with the codes joined by commas. It then sends the success message, the QR link, the raw
     * secret and the codes joined by ", ". The last two templates fall back to an empty string
     * instead of the key and carry no prefix.
     */
    private void enableTOTP(Player player) {
        String secret = totpManager.generateSecret();
        Set<String> recoveryCodes = totpManager.generateRecoveryCodes();

        totpManager.enableTOTP(player.getUniqueId(), secret, recoveryCodes);
        plugin.getDatabaseManager().enableTOTP(player.getUniqueId(), secret, String.join(",", recoveryCodes));

        player.sendMessage(msg("messages.totp-enable-success"));
        String qrUrl = totpManager.getQRUrl(player.getName(), secret);
        player.sendMessage(msg("messages.totp-qr") + " " + qrUrl);
        player.sendMessage(ColorUtil.colorize(plugin.getMessagesConfig().getString("messages.totp-token", "")
            .replace("%token%", secret)));
        player.sendMessage(ColorUtil.colorize(plugin.getMessagesConfig().getString("messages.totp-recovery", "")
            .replace("%codes%", String.join(", ", recoveryCodes))));
    }

    private String msg(String key) {
        String prefix = plugin.getMessagesConfig().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessagesConfig().getString(key, key));
    }
}
