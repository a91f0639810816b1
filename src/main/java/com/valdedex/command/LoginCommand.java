/*
 * Handles /login on the server side. It checks the sender and arguments, turns away players who
 * are already authenticated, and then hands the password to the auth manager's asynchronous login.
 * The resulting status string is handled back on the main thread through the scheduler. A per-UUID
 * set admits only one check per player at a time: the entry is added before the async call and
 * removed first thing in the main-thread callback.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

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

/**
 * Commande /login — Authentifie un joueur avec son mot de passe.
 * Appelle plugin.getAuthManager().completeAuthentication() en cas de succès.
 */
public class LoginCommand implements CommandExecutor, TabCompleter {

    /**
     * This plugin instance supplies the messages, the auth, title, boss bar and listener managers,
     * and the scheduler.
     */
    private final ValdeDex plugin;
    /** Empêche le spam de /login pendant une vérification async en cours. */
    private final Set<UUID> inProgress = ConcurrentHashMap.newKeySet();

    public LoginCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the players-only message, with an English
        // fallback if the key is missing.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.colorize(plugin.getMessages().getString("messages.players-only", "&cOnly players can use this command!")));
            return true;
        }

        Player player = (Player) sender;

        // Exactly one argument is required, so a password containing spaces arrives as several
        // arguments and is refused with the usage text.
        if (args.length != 1) {
            player.sendMessage(msg("messages.login-invalid-usage").replace("%usage%", "/login <password>"));
            return true;
        }

        if (plugin.getAuthManager().isAuthenticated(player)) {
            player.sendMessage(msg("messages.login-already"));
            return true;
        }

        // Empêche le spam de /login pendant une vérification async
        if (!inProgress.add(player.getUniqueId())) {
            // add returns false when the UUID is already present, so a repeated /login during a
            // running check is dropped without any message.
            return true;
        }

        String password = args[0];
        // A failed check still reaches the main thread below, which frees the next /login.
        plugin.getAuthManager().login(player, password).exceptionally(e -> "error").thenAccept(result ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The UUID is removed before branching, so every outcome, not only success,
                // permits the next attempt.
                inProgress.remove(player.getUniqueId());
                if (result.equals("success")) {
                    // Arrêter les répétitions avant d'afficher le titre de succès final
                    plugin.getTitleManager().stopReminder(player.getUniqueId());
                    plugin.getBossBarManager().removeBossBar(player);
                    plugin.getTitleManager().showSuccessTitle(player, false);
                    // Authentication is completed after the reminder, boss bar and title updates.
                    plugin.getAuthManager().completeAuthentication(player);
                    // Invulnérabilité de 5s (100 ticks) après la connexion
                    player.setInvulnerable(true);
                    // The isOnline check skips players who left during the five seconds.
                    plugin.getServer().getScheduler().runTaskLater(plugin,
                        () -> { if (player.isOnline()) player.setInvulnerable(false); }, 100L);
                    plugin.getPlayerListener().returnToSavedLocation(player, true);
                } else if (result.equals("not-registered")) {
                    player.sendMessage(msg("messages.login-not-registered"));
                } else if (result.startsWith("wrong-password:")) {
                    // split(":")[1] keeps the text after the first colon; for example,
                    // "wrong-password:3" yields "3".
                    String remaining = result.split(":")[1];
                    player.sendMessage(msg("messages.login-wrong-password").replace("%attempts_left%", remaining));
                } else if (result.startsWith("account-locked:")) {
                    String time = result.split(":")[1];
                    player.sendMessage(msg("messages.login-account-locked").replace("%time%", time));
                } else if (result.startsWith("ip-banned:")) {
                    String time = result.split(":")[1];
                    player.sendMessage(msg("messages.login-ip-banned").replace("%time%", time));
                }
            })
        );

        // Always returns true, so Bukkit never prints the plugin.yml usage line.
        return true;
    }

    private String msg(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        // The prefix defaults to empty text, and a missing key falls back to the key itself, so
        // the raw path is shown.
        return ColorUtil.colorize(prefix + plugin.getMessages().getString(key, key));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No suggestions are offered for any argument.
        return Collections.emptyList();
    }
}
