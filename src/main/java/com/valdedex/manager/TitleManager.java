/*
 * Shows the prompts a player sees until they authenticate: a repeating title task and a repeating
 * action-bar task per UUID, started together by startAuthenticationReminder and held in maps so
 * stopReminder can cancel both. One start time per UUID feeds the countdown in the action bar and
 * the kick once the configured auth time runs out. Every tick re-reads messages and config and
 * asks the auth manager whether the player is logged in; once they are, or they go offline, the
 * task stops itself and its partner. showSuccessTitle sends the one-off title, chat lines and
 * sound after login or registration.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class TitleManager {

    private final ValdeDex plugin;
    /**
     * Title, action-bar and start-time maps share the player's UUID as key and are cleared
     * together by stopReminder.
     */
    private final Map<UUID, BukkitTask> titleTasks = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();
    private final Map<UUID, Long> startTimes = new ConcurrentHashMap<>();

    public TitleManager(ValdeDex plugin, FileConfiguration messages) {
        this.plugin = plugin;
    }

    /**
     * Start title/actionbar reminders for a player.
     * isRegistered=true -> login phase, false -> register phase
     */
    public void startAuthenticationReminder(Player player, boolean isRegistered) {
        // Cancelling first means a repeat call never leaves two sets of tasks running, and the
        // countdown restarts from now.
        stopReminder(player.getUniqueId());
        // The type chooses the config section, so isRegistered true reads "titles.login.*" and
        // "actionbar.login".
        String type = isRegistered ? "login" : "register";
        startTimes.put(player.getUniqueId(), System.currentTimeMillis());

        // Title reminder
        if (plugin.getMessagesConfig().getBoolean("titles." + type + ".enabled", true)) {
            // Seconds to ticks: the default 3 s gives a 60-tick period.
            int interval = plugin.getMessagesConfig().getInt("titles." + type + ".interval", 3) * 20;
            // Runs on the main thread with no delay, so the first title appears at once.
            BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                if (!player.isOnline()) { stopReminder(player.getUniqueId()); return; }
                if (!plugin.getAuthManager().isAuthenticated(player)) {
                    showTitle(player, type);
                } else {
                    stopReminder(player.getUniqueId());
                }
            }, 0, interval);
            titleTasks.put(player.getUniqueId(), task);
        }

        // Action bar reminder. Its task also holds the time-up kick, so it runs with the action
        // bar disabled too and then only leaves the bar out.
        // The default 2 s becomes 40 ticks.
        int interval = plugin.getMessagesConfig().getInt("actionbar.interval", 2) * 20;
        // Delay 0, so the countdown bar and the time-up check start on the first tick.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) { stopReminder(player.getUniqueId()); return; }
            if (!plugin.getAuthManager().isAuthenticated(player)) {
                // Check timeout
                long authTime = plugin.getConfig().getLong("main.auth-time", 60) * 1000L;
                Long startTime = startTimes.get(player.getUniqueId());
                // With no start time stored, no kick is possible and only the bar is shown.
                if (startTime != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // With auth-time 60 the limit is 60,000 ms; at 59,500 ms elapsed, (60000 -
                    // 59500) / 1000 is 0 by integer division, so the kick fires on that tick.
                    // Checks only happen once per interval, so with 40 ticks the kick lands on the
                    // first tick past the limit.
                    long remaining = (authTime - elapsed) / 1000L;
                    if (remaining <= 0) {
                        String kickMsg = plugin.getMessagesConfig().getString("messages.times-up", "&cYou took too long to login!");
                        // %time% in the kick text is the configured limit in seconds, not the time
                        // used.
                        kickMsg = kickMsg.replace("%time%", String.valueOf(plugin.getConfig().getLong("main.auth-time", 60)));
                        player.kickPlayer(ColorUtil.colorize(kickMsg));
                        // Stopping here also cancels the title task and forgets the start time.
                        stopReminder(player.getUniqueId());
                        return;
                    }
                }
                // Read on each tick, so changing this setting takes effect without restarting the
                // task.
                if (plugin.getMessagesConfig().getBoolean("actionbar.enabled", true)) showActionBar(player, type);
            } else {
                stopReminder(player.getUniqueId());
            }
        }, 0, interval);
        actionBarTasks.put(player.getUniqueId(), task);
    }

    private void showTitle(Player player, String type) {
        // Empty defaults mean a missing key sends a blank title instead of failing on null.
        String title = colorize(plugin.getMessagesConfig().getString("titles." + type + ".title", ""));
        String subtitle = colorize(plugin.getMessagesConfig().getString("titles." + type + ".subtitle", ""));
        int fadeIn = plugin.getMessagesConfig().getInt("titles." + type + ".fadeIn", 10);
        int stay = plugin.getMessagesConfig().getInt("titles." + type + ".stay", 60);
        int fadeOut = plugin.getMessagesConfig().getInt("titles." + type + ".fadeOut", 10);

        // Replace placeholders
        title = replacePlaceholders(player, title);
        subtitle = replacePlaceholders(player, subtitle);

        try {
            // Servers whose Player lacks this five-argument sendTitle throw NoSuchMethodError, and
            // the title and subtitle go to chat as two lines instead.
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (NoSuchMethodError e) {
            // Fallback for older versions - use chat
            player.sendMessage(title);
            player.sendMessage(subtitle);
        }

        // Play sound
        String soundName = plugin.getMessagesConfig().getString("titles." + type + ".sound");
        // Sound plays only when a name is set and sounds are enabled; an unknown name makes
        // Sound.valueOf throw, and the catch below turns bad config into silence.
        if (soundName != null && !soundName.isEmpty() && plugin.getConfig().getBoolean("main.enable-sounds", true)) {
            try {
                Sound sound = Sound.valueOf(soundName);
                float volume = (float) plugin.getConfig().getDouble("main.sound-volume", 1.0);
                float pitch = (float) plugin.getConfig().getDouble("main.sound-pitch", 1.0);
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (Exception ignored) {}
        }
    }

    private void showActionBar(Player player, String type) {
        String message = colorize(plugin.getMessagesConfig().getString("actionbar." + type, ""));
        long authTime = plugin.getConfig().getLong("main.auth-time", 60) * 1000L;
        Long startTime = startTimes.get(player.getUniqueId());
        if (startTime != null) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Clamped so the countdown never shows a negative number.
            long remaining = Math.max(0, (authTime - elapsed) / 1000L);
            message = message.replace("%time%", String.valueOf(remaining));
        }
        message = replacePlaceholders(player, message);

        try {
            // fromLegacyText turns the colour codes left by colorize into chat components for the
            // action bar.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(message));
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // Action bar not supported
        }
    }

    public void showSuccessTitle(Player player) {
        showSuccessTitle(player, false);
    }

    public void showSuccessTitle(Player player, boolean isRegister) {
        // Title sections are "register-success" or "success", while the chat key below is
        // "register-success" or "login-success".
        String section = isRegister ? "register-success" : "success";
        // A disabled section returns early, so the chat message and sound are skipped too.
        if (!plugin.getMessagesConfig().getBoolean("titles." + section + ".enabled", true)) return;

        String title = colorize(plugin.getMessagesConfig().getString("titles." + section + ".title", ""));
        String subtitle = colorize(plugin.getMessagesConfig().getString("titles." + section + ".subtitle", ""));
        int fadeIn = plugin.getMessagesConfig().getInt("titles." + section + ".fadeIn", 30);
        int stay = plugin.getMessagesConfig().getInt("titles." + section + ".stay", 100);
        int fadeOut = plugin.getMessagesConfig().getInt("titles." + section + ".fadeOut", 30);

        // Only %player% is filled here, not the wider set from replacePlaceholders.
        title = title.replace("%player%", player.getName());
        subtitle = subtitle.replace("%player%", player.getName());

        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (NoSuchMethodError e) {
            player.sendMessage(title);
        }

        // Send welcome chat message
        String msgKey = isRegister ? "register-success" : "login-success";
        String chatMsg = plugin.getMessagesConfig().getString("messages." + msgKey, "");
        if (!chatMsg.isEmpty()) {
            // Each newline-separated part is sent as its own chat line; %time% is blanked because
            // no countdown applies after login.
            for (String line : chatMsg.split("\n")) {
                player.sendMessage(colorize(line.replace("%player%", player.getName()).replace("%time%", "")));
            }
        }

        // Play sound
        String soundName = plugin.getMessagesConfig().getString("titles." + section + ".sound");
        if (soundName != null && !soundName.isEmpty() && plugin.getConfig().getBoolean("main.enable-sounds", true)) {
            try {
                Sound sound = Sound.valueOf(soundName);
                float volume = (float) plugin.getConfig().getDouble("main.sound-volume", 1.0);
                float pitch = (float) plugin.getConfig().getDouble("main.sound-pitch", 1.0);
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (Exception ignored) {}
        }
    }

    /**
     * With nothing registered for the UUID, both removes return null and only the start time is
     * cleared.
     */
    public void stopReminder(UUID uuid) {
        BukkitTask titleTask = titleTasks.remove(uuid);
        if (titleTask != null) titleTask.cancel();
        BukkitTask actionBarTask = actionBarTasks.remove(uuid);
        if (actionBarTask != null) actionBarTask.cancel();
        startTimes.remove(uuid);
    }

    // Alias for stopReminder
    public void stopTitle(Player player) {
        stopReminder(player.getUniqueId());
    }

    public void stopAll() {
        // Tasks are cancelled before the maps are cleared, so none keeps running after it is
        // forgotten.
        titleTasks.values().forEach(BukkitTask::cancel);
        actionBarTasks.values().forEach(BukkitTask::cancel);
        titleTasks.clear();
        actionBarTasks.clear();
        startTimes.clear();
    }

    private String colorize(String text) {
        return ColorUtil.colorize(text);
    }

    private String replacePlaceholders(Player player, String text) {
        text = text.replace("%player%", player.getName());
        // The remaining attempts are asked of the rate limiter each time text is built, so the
        // figure is current on every tick.
        text = text.replace("%attempts_left%", String.valueOf(plugin.getRateLimiter().getRemainingAttempts(player.getUniqueId())));
        text = text.replace("%server_name%", plugin.getServer().getName());
        // Handle <password> placeholders based on config
        boolean needConfirm = plugin.getConfig().getBoolean("main.register-confirm-password", true);
        // When password confirmation is off, the doubled "<password> <password>" hint becomes one,
        // so the prompt asks for a single password.
        if (!needConfirm && text.contains("<password> <password>")) {
            text = text.replace("<password> <password>", "<password>");
        }
        return text;
    }
}
