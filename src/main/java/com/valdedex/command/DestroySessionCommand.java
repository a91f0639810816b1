/*
 * Lets a logged-in player drop their stored session and leave the server. Unlike logout, the
 * player is kicked rather than held, so they must reconnect and authenticate again.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /destroysession drops the player's saved session, so that their next join asks for the password
 * even from the same IP, and disconnects them.
 */
public class DestroySessionCommand implements CommandExecutor {

    private final ValdeDex plugin;

    public DestroySessionCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        // Reuses the logout-not-logged message key for a player who is not authenticated.
        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.logout-not-logged"));
            return true;
        }

        // The session is removed before the kick, so it is already gone when the player
        // disconnects.
        plugin.getSessionManager().invalidateSession(player.getUniqueId());
        plugin.getLoggerUtil().log("SESSION DESTROYED: " + player.getName());
        // The kick text uses the same prefixed, colorized form as chat replies.
        player.kickPlayer(msg("messages.destroysession-kick"));
        return true;
    }

    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }
}
