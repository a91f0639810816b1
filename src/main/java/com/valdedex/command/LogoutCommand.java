/*
 * Logs out an authenticated player without disconnecting them: the session is invalidated, the
 * player is told and the event is logged, then the player listener holds them again until they log
 * in.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /logout ends the player's session and holds them again until they log in.
 */
public class LogoutCommand implements CommandExecutor {

    private final ValdeDex plugin;

    public LogoutCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        // Uses the same logout-not-logged key as DestroySessionCommand.
        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.logout-not-logged"));
            return true;
        }

        // Only the stored session is removed here; the player stays online.
        plugin.getSessionManager().invalidateSession(player.getUniqueId());
        player.sendMessage(msg("messages.logout-success"));
        plugin.getLoggerUtil().log("LOGOUT: " + player.getName());
        // Holding comes last, after the reply and the log line have been sent.
        plugin.getPlayerListener().holdPlayer(player);
        return true;
    }

    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }
}
