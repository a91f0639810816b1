/*
 * Handles two subcommands for a logged-in player: add stores an address after a format check and a
 * repeat-to-confirm check, and show reads the stored one back. Both reach the database
 * asynchronously and schedule the reply onto the main thread.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /email add <address> <address> stores a contact address on the logged-in player's account;
 * /email show reads it back.
 */
public class EmailCommand implements CommandExecutor, TabCompleter {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final ValdeDex plugin;

    public EmailCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        if (!plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.email-not-logged"));
            return true;
        }

        // The subcommand name is case-insensitive, but the two addresses must be exactly equal,
        // case included.
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            // The format is checked before the two addresses are compared, so a malformed address
            // gets email-invalid even if both copies match.
            if (!EMAIL.matcher(args[1]).matches()) {
                player.sendMessage(msg("messages.email-invalid"));
            } else if (!args[1].equals(args[2])) {
                player.sendMessage(msg("messages.email-mismatch"));
            } else {
                // No row is changed for a player without an account (a premium auto-login).
                plugin.getDatabaseManager().setEmail(player.getUniqueId(), args[1]).thenAccept(rows ->
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.sendMessage(msg(rows > 0 ? "messages.email-added" : "messages.error-occurred"))));
            }
        } else if (args.length == 1 && args[0].equalsIgnoreCase("show")) {
            // A null email gives the email-none reply instead of substituting it into %email%.
            plugin.getDatabaseManager().getEmail(player.getUniqueId()).thenAccept(email ->
                plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(email == null
                    ? msg("messages.email-none")
                    : msg("messages.email-show").replace("%email%", email))));
        } else {
            player.sendMessage(msg("messages.email-usage"));
        }
        return true;
    }

    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; the typed text is lowercased, so "SH" offers
        // "show".
        if (args.length != 1) return Collections.emptyList();
        return Stream.of("add", "show").filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
    }
}
