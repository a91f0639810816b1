/*
 * Deletes a logged-in player's account after checking their password. The stored hash is fetched
 * and compared off the main thread, then the whole outcome, the reply and the cleanup, runs in one
 * runTask on the main thread. On success the account row, TOTP data and session are removed, and
 * the player is held again if still online.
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
 * /unregister <password> deletes the logged-in player's account after checking the password,
 * ends their session and holds them until they register again.
 */
public class UnregisterCommand implements CommandExecutor, TabCompleter {

    private final ValdeDex plugin;

    public UnregisterCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        // One argument, the current password; extra words get the usage reply.
        if (args.length != 1) {
            player.sendMessage(msg("messages.unregister-invalid-usage"));
            return true;
        }
        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.unregister-not-logged"));
            return true;
        }

        // As in ChangePasswordCommand, a null stored hash counts as a wrong password.
        plugin.getDatabaseManager().getPassword(player.getUniqueId()).thenCompose(hashed -> hashed == null
            ? CompletableFuture.completedFuture(false)
            : HashUtil.checkPasswordAsync(args[0], hashed)
        ).thenAccept(valid -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!valid) {
                player.sendMessage(msg("messages.unregister-wrong-password"));
                return;
            }
            // The delete is queued on the database thread and not awaited; the success reply does
            // not depend on its result.
            plugin.getDatabaseManager().deletePlayer(player.getUniqueId());
            plugin.getTOTPManager().disableTOTP(player.getUniqueId());
            plugin.getSessionManager().invalidateSession(player.getUniqueId());
            plugin.getLoggerUtil().log("UNREGISTER: " + player.getName());
            player.sendMessage(msg("messages.unregister-success"));
            // The player may have quit while the check ran, so they are only held if still online.
            if (player.isOnline()) plugin.getPlayerListener().holdPlayer(player);
        }));
        return true;
    }

    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
