/*
 * Detects bursts of joins from one IP with a sliding time window of join timestamps per address.
 * checkBotJoin prunes the entries for that IP, records the current join and compares the count
 * with the configured limit. A five-minute asynchronous task prunes every queue and removes IPs
 * left empty, so the map does not keep idle addresses.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SecurityManager {

    private final ValdeDex plugin;
    private final Map<String, Queue<Long>> joinTimestamps = new ConcurrentHashMap<>();

    public SecurityManager(ValdeDex plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    public boolean checkBotJoin(String ip) {
        if (!plugin.getConfig().getBoolean("security.anti-bot.enabled")) {
            return false;
        }

        Queue<Long> timestamps = joinTimestamps.computeIfAbsent(ip, k -> new ConcurrentLinkedQueue<>());
        long now = System.currentTimeMillis();
        long timeWindow = plugin.getConfig().getLong("security.anti-bot.time-window") * 1000;

        // With a 10-second window and a limit of 3, the fourth join within 10 seconds returns
        // true. The current join is recorded even when it is flagged.
        timestamps.removeIf(timestamp -> now - timestamp > timeWindow);
        timestamps.add(now);

        int maxJoins = plugin.getConfig().getInt("security.anti-bot.max-joins-per-ip");
        return timestamps.size() > maxJoins;
    }

    public void clearJoinHistory(String ip) {
        joinTimestamps.remove(ip);
    }

    private void startCleanupTask() {
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long now = System.currentTimeMillis();
            long timeWindow = plugin.getConfig().getLong("security.anti-bot.time-window", 10) * 1000;
            joinTimestamps.entrySet().removeIf(entry -> {
                entry.getValue().removeIf(ts -> now - ts > timeWindow);
                return entry.getValue().isEmpty();
            });
        }, 6000L, 6000L);
    }
}
