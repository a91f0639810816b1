/*
 * Issues per-player captcha codes and checks chat input against them, with per-session and
 * stored-time rules deciding who must solve one. needsCaptcha answers through a callback on the
 * main thread after the stored captcha time loads; giveCaptcha fills the pending, expiry and
 * registered maps and starts a one-second countdown task. verify and clearCaptcha empty those maps
 * and cancel the task together, so the entries for a player come and go as a set.
 * verifiedThisSession lets a player skip further checks until cleanupSession or clearAllVerified
 * clears it.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class CaptchaManager {

    private final ValdeDex plugin;
    private final SecureRandom random = new SecureRandom();

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String NUMBERS = "23456789";
    private static final String MIXED   = LETTERS + NUMBERS;

    /**
     * All of these are keyed by player UUID and are concurrent, because verify and clearCaptcha
     * may run off the main thread while the countdown task reads the same entries.
     */
    private final Map<UUID, String>     pendingCaptcha  = new ConcurrentHashMap<>();
    private final Map<UUID, Long>       captchaExpiry   = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> countdownTasks  = new ConcurrentHashMap<>();
    private final Set<UUID>             verifiedThisSession = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Boolean>    captchaRegistered   = new ConcurrentHashMap<>();

    public CaptchaManager(ValdeDex plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("captcha.enabled", false);
    }

    private long repeatHours() {
        return plugin.getConfig().getLong("captcha.repeat-hours", 0);
    }

    public int expirySeconds() {
        return plugin.getConfig().getInt("captcha.expiry-seconds", 60);
    }

    /**
     * The answer arrives through the callback rather than as a return value, because the last
     * captcha time is read asynchronously. The callback is then run on the server thread through
     * runTask.
     */
    public void needsCaptcha(UUID uuid, boolean isRegistered,
                             Consumer<Boolean> callback) {
        if (!isEnabled()) { callback.accept(false); return; }
        if (verifiedThisSession.contains(uuid))
            { callback.accept(false); return; }

        // With repeat-hours 24 this is 86,400,000 ms. The default of 0 means a player is asked
        // only while no captcha time is stored.
        long repeatMs = repeatHours() * 3600000L;

        plugin.getDatabaseManager().getCaptchaTime(uuid).thenAccept(lastCaptcha ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // A stored time of 0 is taken as no earlier captcha, so one is always required
                // then.
                if (lastCaptcha == 0L) {
                    callback.accept(true);
                } else if (repeatMs <= 0L) {
                    callback.accept(false);
                } else {
                    callback.accept(
                        System.currentTimeMillis() - lastCaptcha > repeatMs);
                }
            })
        );
    }

    public void giveCaptcha(Player player, boolean isRegistered) {
        String code = generateCode();
        long now = System.currentTimeMillis();

        pendingCaptcha.put(player.getUniqueId(), code);
        // The default 60-second expiry gives now + 60,000 ms. hasPendingCaptcha compares against
        // this value.
        captchaExpiry.put(player.getUniqueId(),
                now + expirySeconds() * 1000L);
        captchaRegistered.put(player.getUniqueId(), isRegistered);

        // Chat message so user has code permanently in chat
        player.sendMessage(ColorUtil.colorize(plugin.getMessagesConfig()
                .getString("messages.captcha-required",
                        "&eVerification required! Type the code shown below in chat.")));
        player.sendMessage(ColorUtil.colorize("&6&l-----------------------------"));
        player.sendMessage(ColorUtil.colorize("&f&lCaptcha Code: &e&l" + code));
        player.sendMessage(ColorUtil.colorize("&6&l-----------------------------"));
        player.sendMessage(ColorUtil.colorize("&7Type exactly: &e" + code));

        // Initial title
        showCaptchaTitle(player, code, expirySeconds());

        // Countdown task — updates title + action bar every second
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // This stops the task once the player leaves or the code expires or is cleared. Expiry
            // leaves the code and expiry entries in place; only the task is cancelled.
            if (!player.isOnline() || !hasPendingCaptcha(player.getUniqueId())) {
                stopCountdown(player.getUniqueId());
                return;
            }
            // Integer seconds, so 59,999 ms left shows as 59.
            long remaining = getSecondsRemaining(player.getUniqueId());
            showCaptchaTitle(player, code, (int) remaining);

            String bar = ColorUtil.colorize(plugin.getMessagesConfig()
                    .getString("messages.captcha-timer",
                            "&6Captcha code: &e&l%code% &8| &e%time%s remaining")
                    .replace("%code%", code)
                    .replace("%time%", String.valueOf(remaining)));
            try {
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(bar));
            } catch (Exception ignored) {}
        }, 20L, 20L);

        // The task is stored so that stopCountdown can cancel it from clearCaptcha or from inside
        // the task itself.
        countdownTasks.put(player.getUniqueId(), task);
    }

    private void showCaptchaTitle(Player player, String code, int secondsRemaining) {
        try {
            String title = ColorUtil.colorize(plugin.getMessagesConfig()
                    .getString("messages.captcha-title",
                            "&c&lVERIFICATION"));
            String subtitle = ColorUtil.colorize(plugin.getMessagesConfig()
                    .getString("messages.captcha-subtitle",
                            "&f&lCode: &e&l%code% &7(%time%s)")
                    .replace("%code%", code)
                    .replace("%time%", String.valueOf(secondsRemaining)));
            // A 40-tick stay is two seconds, longer than the one-second refresh, so the title
            // stays on screen between updates. Zero fades avoid flicker on each redraw.
            player.sendTitle(title, subtitle, 0, 40, 0);
        } catch (Exception ignored) {}
    }

    public boolean hasPendingCaptcha(UUID uuid) {
        if (!pendingCaptcha.containsKey(uuid)) return false;
        Long expiry = captchaExpiry.get(uuid);
        // Strictly after expiry; at the exact expiry millisecond the code still counts as pending.
        if (expiry != null && System.currentTimeMillis() > expiry) return false;
        return true;
    }

    public long getSecondsRemaining(UUID uuid) {
        Long expiry = captchaExpiry.get(uuid);
        if (expiry == null) return 0;
        // Clamped at 0, so an expired code reports 0 rather than a negative count.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public boolean verify(UUID uuid, String input, boolean isRegistered) {
        String expected = pendingCaptcha.get(uuid);
        if (expected == null) return false;
        // All whitespace is removed and case is ignored, so the input " ab 3c9 " matches the code
        // AB3C9.
        String cleaned = input.trim().replaceAll("\\s+", "");
        if (!expected.equalsIgnoreCase(cleaned)) return false;

        // Clearing first stops the countdown and the title before the player is marked verified,
        // and the stored time is then updated so that repeat-hours counts from this success.
        clearCaptcha(uuid);
        verifiedThisSession.add(uuid);
        plugin.getDatabaseManager().updateCaptchaTime(uuid);
        return true;
    }

    public boolean isRegistered(UUID uuid) {
        return captchaRegistered.getOrDefault(uuid, false);
    }

    public void clearCaptcha(UUID uuid) {
        pendingCaptcha.remove(uuid);
        captchaExpiry.remove(uuid);
        captchaRegistered.remove(uuid);
        stopCountdown(uuid);
        // resetTitle is a player call, so off the main thread (for example from asynchronous chat
        // handling) it is scheduled onto the main thread instead of being called directly.
        if (plugin.getServer().isPrimaryThread()) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                try {
                    player.resetTitle();
                } catch (Exception ignored) {}
            }
        } else {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player player = plugin.getServer().getPlayer(uuid);
                if (player != null) {
                    try {
                        player.resetTitle();
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    private void stopCountdown(UUID uuid) {
        BukkitTask task = countdownTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    /**
     * Unlike clearCaptcha, this also drops the session pass, so the next needsCaptcha for this
     * player consults the stored time again.
     */
    public void cleanupSession(UUID uuid) {
        clearCaptcha(uuid);
        verifiedThisSession.remove(uuid);
    }

    public void clearAllVerified() { verifiedThisSession.clear(); }

    private String generateCode() {
        // An unrecognised type falls through to MIXED. A length of 0 or less gives an empty code,
        // because the loop never runs.
        String type = plugin.getConfig().getString("captcha.type", "mixed").toLowerCase();
        int length  = plugin.getConfig().getInt("captcha.length", 5);

        String charset = switch (type) {
            case "letters" -> LETTERS;
            case "numbers" -> NUMBERS;
            default        -> MIXED;
        };

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(charset.charAt(random.nextInt(charset.length())));
        }
        return sb.toString();
    }
}
