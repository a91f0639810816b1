/*
 * Changes a logged-in player's password after checking the old one. The sender, argument count,
 * login state and the new password's length and safety are checked on the main thread first, so
 * bad input never reaches the database or the hasher. The stored hash is then fetched and
 * compared, the new password is hashed and written, and each reply is scheduled back to the main
 * thread with runTask because the future callbacks run on background threads.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.core.util.HashUtil;
import com.valdedex.util.ColorUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /changepassword <old> <new> for a logged-in player. The old password is checked against the
 * stored hash asynchronously; replies go back to the main thread.
 */
public class ChangePasswordCommand implements CommandExecutor, TabCompleter {

    private final ValdeDex plugin;

    public ChangePasswordCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        // Exactly two arguments are accepted, so a password containing spaces splits into more
        // words and gets the usage reply.
        if (args.length != 2) {
            player.sendMessage(msg("messages.changepassword-invalid-usage"));
            return true;
        }
        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.changepassword-not-logged"));
            return true;
        }

        String oldPassword = args[0];
        String newPassword = args[1];
        // The limits shown in the reply come from config, 6 and 32 by default.
        if (!plugin.getPasswordValidator().isValid(newPassword)) {
            player.sendMessage(msg("messages.register-length")
                .replace("%min%", String.valueOf(plugin.getConfig().getInt("main.min-password-length", 6)))
                .replace("%max%", String.valueOf(plugin.getConfig().getInt("main.max-password-length", 32))));
            return true;
        }
        if (plugin.getPasswordValidator().isUnsafe(newPassword)) {
            player.sendMessage(msg("messages.password-unsafe"));
            return true;
        }

        // A null stored hash becomes a completed false, so the player sees the incorrect-password
        // reply.
        plugin.getDatabaseManager().getPassword(player.getUniqueId()).thenCompose(hashed -> hashed == null
            ? CompletableFuture.completedFuture(false)
            : HashUtil.checkPasswordAsync(oldPassword, hashed)
        ).thenAccept(valid -> {
            if (!valid) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.sendMessage(msg("messages.changepassword-incorrect")));
                return;
            }
            // Runs only after the old password matched; the update is chained so it receives the
            // finished BCrypt string.
            HashUtil.hashPasswordAsync(newPassword).thenCompose(hashed ->
                plugin.getDatabaseManager().updatePassword(player.getUniqueId(), hashed)
            ).whenComplete((rows, e) -> {
                // e is set when hashing or the update failed; the log line and the reply depend
                // only on e, not on the row count.
                if (e == null) plugin.getLoggerUtil().log("PASSWORD CHANGED: " + player.getName());
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.sendMessage(msg(e == null ? "messages.changepassword-success" : "messages.error-occurred")));
            });
        });
        return true;
    }

    /**
     * Prepends the configured prefix, empty if unset; a missing key is sent as the key text
     * itself.
     */
    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
