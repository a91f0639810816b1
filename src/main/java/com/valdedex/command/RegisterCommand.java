/*
 * Handles the player register command. It checks the argument count against the confirm-password
 * setting and rejects players who are already authenticated. It then checks password length and
 * the confirmation match. Next it asynchronously counts registrations from the player's hashed IP
 * before asking the auth manager to register. Results come back on the server thread through
 * handleRegisterResult. On success that method finishes authentication, removes the boss bar,
 * grants brief invulnerability and returns the player to the saved location. A per-player
 * in-progress set blocks overlapping attempts, and each early return and result path removes the
 * mark.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;
import com.valdedex.core.util.HashUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor, TabCompleter {

    private final ValdeDex plugin;
    /**
     * Holds the UUIDs of players whose registration is under way. It is a concurrent set because
     * entries are also removed from async database callbacks off the main thread.
     */
    private final Set<UUID> inProgress = ConcurrentHashMap.newKeySet();

    public RegisterCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(
                plugin.getMessagesConfig().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }
        Player player = (Player) sender;

        // When true (the default), the command takes a password and a confirmation; otherwise it
        // takes only the password. The checks below demand exactly two or exactly one argument
        // accordingly.
        boolean needConfirm = plugin.getConfig().getBoolean("main.register-confirm-password", true);

        if (args.length == 0 || args.length > 2) {
            player.sendMessage(msg("messages.register-usage"));
            return true;
        }
        if (!needConfirm && args.length != 1) {
            player.sendMessage(msg("messages.register-usage"));
            return true;
        }
        if (needConfirm && args.length != 2) {
            player.sendMessage(msg("messages.register-usage"));
            return true;
        }

        if (plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.register-already"));
            return true;
        }

        // add returns false when the UUID is already present, so a second command sent while the
        // first still awaits the database is silently ignored.
        if (!inProgress.add(player.getUniqueId())) return true;

        String password = args[0];
        // Without confirmation the password stands in as its own confirmation, so register
        // receives the same value twice and the mismatch check is skipped.
        String confirmPassword = needConfirm ? args[1] : password;

        int minLength = plugin.getConfig().getInt("main.min-password-length", 6);
        int maxLength = plugin.getConfig().getInt("main.max-password-length", 32);

        // Both bounds are inclusive: with the defaults 6 and 32, a 6-character password passes and
        // a 5- or 33-character one is rejected.
        if (password.length() < minLength || password.length() > maxLength) {
            inProgress.remove(player.getUniqueId());
            player.sendMessage(msg("messages.register-length")
                .replace("%min%", String.valueOf(minLength))
                .replace("%max%", String.valueOf(maxLength)));
            return true;
        }

        if (needConfirm && !password.equals(confirmPassword)) {
            inProgress.remove(player.getUniqueId());
            player.sendMessage(msg("messages.register-mismatch"));
            return true;
        }

        // The address is hashed before the lookup, so registrations are counted per hashed IP
        // rather than per raw address.
        String ip = player.getAddress().getAddress().getHostAddress();

        plugin.getDatabaseManager().countIPRegistrations(HashUtil.hashIP(ip)).thenAccept(count -> {
            int limit = plugin.getConfig().getInt("main.ip-limit-registrations", 3);
            // With the default limit of 3, the count for an address that already has three
            // accounts is 3, so a fourth registration is refused; this message is sent directly
            // from the async callback.
            if (count >= limit) {
                inProgress.remove(player.getUniqueId());
                player.sendMessage(msg("messages.ip-limit-kick"));
                return;
            }

            // A failed lookup or insert is handled as a database error, which clears the mark.
            plugin.getAuthManager().register(player, password, confirmPassword).exceptionally(e -> "database-error").thenAccept(result -> {
                // Player state is changed by the result handler, so the result is handed back to
                // the main thread through the scheduler.
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    handleRegisterResult(player, result));
            });
        }).exceptionally(e -> {
            // A failure in the count lookup, or while starting registration inside the callback,
            // is reported as a database error, which also clears the in-progress mark.
            plugin.getServer().getScheduler().runTask(plugin, () -> handleRegisterResult(player, "database-error"));
            return null;
        });

        return true;
    }

    /**
     * Only "success" and "already-registered" are told apart; any other result string, including
     * "database-error", produces the generic error message.
     */
    private void handleRegisterResult(Player player, String result) {
        inProgress.remove(player.getUniqueId());
        if (result.equals("success")) {
            plugin.getTitleManager().showSuccessTitle(player, true);
            plugin.getAuthManager().completeAuthentication(player);
            plugin.getBossBarManager().removeBossBar(player);
            
            // Invulnerability lasts 100 ticks, about five seconds at the normal 20 ticks per
            // second, and the delayed task skips players who have gone offline.
            player.setInvulnerable(true);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) player.setInvulnerable(false);
            }, 100L);
            
            plugin.getPlayerListener().returnToSavedLocation(player, false);
        } else if (result.equals("already-registered")) {
            inProgress.remove(player.getUniqueId());
            player.sendMessage(msg("messages.register-already"));
        } else {
            inProgress.remove(player.getUniqueId());
            player.sendMessage(msg("messages.error-occurred"));
        }
    }

    /**
     * Prepends the configured prefix and applies colour codes; a missing key falls back to the key
     * text itself.
     */
    private String msg(String key) {
        String prefix = plugin.getMessagesConfig().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessagesConfig().getString(key, key));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
