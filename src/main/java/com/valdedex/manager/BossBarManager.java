/*
 * Keeps one boss bar and one repeating task per player, both keyed by UUID. showBossBar creates
 * the bar and starts a task that retitles it every 20 ticks, and removeBossBar cancels the task
 * and clears the bar together.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * One boss bar per held player, counting main.auth-time down once a second. The kick at the end
 * stays with TitleManager; the bar only shows the time left.
 */
public class BossBarManager {

    private final ValdeDex plugin;
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> tasks = new ConcurrentHashMap<>();

    public BossBarManager(ValdeDex plugin) {
        this.plugin = plugin;
    }

    public void showBossBar(Player player) {
        if (!plugin.getConfig().getBoolean("bossbar.enabled", true)) return;
        // Clearing first keeps a second show, such as after a logout, from leaving an earlier task
        // running or bar visible.
        removeBossBar(player);
        long authTime = plugin.getConfig().getLong("main.auth-time", 60);
        // The time left comes from the wall clock, not from counted ticks, so a lagging server
        // still shows the real time.
        long start = System.currentTimeMillis();
        BossBar bar = Bukkit.createBossBar(text(authTime), BarColor.RED, BarStyle.SOLID);
        bar.addPlayer(player);
        bars.put(player.getUniqueId(), bar);
        tasks.put(player.getUniqueId(), plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // With authTime 60 and 25.4 s gone, integer division gives 60 - 25 = 35 and progress
            // 35/60 ≈ 0.58. Math.max holds it at 0 once time is up, and the task runs on until
            // removed.
            long remaining = Math.max(0, authTime - (System.currentTimeMillis() - start) / 1000L);
            bar.setTitle(text(remaining));
            // When authTime is 0 or less, progress is set to 0 instead of dividing by it.
            bar.setProgress(authTime > 0 ? (double) remaining / authTime : 0);
        }, 20L, 20L));
    }

    private String text(long seconds) {
        return ColorUtil.colorize(plugin.getMessagesConfig().getString("messages.bossbar", "&cTime left: %time%s")
            .replace("%time%", String.valueOf(seconds)));
    }

    public void removeBossBar(Player player) {
        // Either entry may be absent, so a repeated call does nothing.
        BukkitTask task = tasks.remove(player.getUniqueId());
        if (task != null) task.cancel();
        BossBar bar = bars.remove(player.getUniqueId());
        if (bar != null) bar.removeAll();
    }

    public void removeAll() {
        tasks.values().forEach(BukkitTask::cancel);
        tasks.clear();
        bars.values().forEach(BossBar::removeAll);
        bars.clear();
    }
}
