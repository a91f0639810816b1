/*
 * Tracks failed logins per player and per IP and turns them into timed locks and temporary IP
 * bans, with exponential login delays and duplicate-join counting. recordFailedAttempt and
 * recordDuplicateJoin write expiry times, and isLocked and isIPBanned read them; once a time has
 * passed, these checks delete the expiry together with its counter. A periodic asynchronous task
 * runs the same checks so that stale entries are pruned even for players who never come back.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter {

    private final ValdeDex plugin;
    private final Map<UUID,   Integer> failedAttempts     = new ConcurrentHashMap<>();
    private final Map<UUID,   Long>    lockExpiry         = new ConcurrentHashMap<>();
    private final Map<String, Integer> ipAttempts         = new ConcurrentHashMap<>();
    private final Map<String, Long>    ipBanExpiry        = new ConcurrentHashMap<>();
    /**
     * Keyed by uuid + ":" + ip, so the same account joining from another address is counted
     * separately.
     */
    private final Map<String, Integer> duplicateJoinAttempts = new ConcurrentHashMap<>(); // key: uuid+":"+ip

    public RateLimiter(ValdeDex plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    /**
     * Counters keep rising after a lock or ban is set; they are cleared only when the lock or ban
     * is found expired, or by the reset and unban methods.
     */
    public void recordFailedAttempt(UUID uuid, String ip) {
        int attempts = failedAttempts.getOrDefault(uuid, 0) + 1;
        failedAttempts.put(uuid, attempts);
        int ipAttempt = ipAttempts.getOrDefault(ip, 0) + 1;
        ipAttempts.put(ip, ipAttempt);

        int maxAttempts   = plugin.getConfig().getInt("security.brute-force.max-attempts", 5);
        int ipMaxAttempts = plugin.getConfig().getInt("security.brute-force.ip-max-attempts", 10);

        // With the default maximum of 5, the fifth failure locks the account for 300 s. Every
        // later failure before expiry pushes the lock end forward again.
        if (attempts >= maxAttempts) {
            long lockDuration =
                    plugin.getConfig().getLong("security.brute-force.lock-duration", 300) * 1000;
            lockExpiry.put(uuid, System.currentTimeMillis() + lockDuration);
        }
        if (ipAttempt >= ipMaxAttempts) {
            long banDuration =
                    plugin.getConfig().getLong("security.brute-force.ip-ban-duration", 600) * 1000;
            ipBanExpiry.put(ip, System.currentTimeMillis() + banDuration);
        }
    }

    /**
     * Records a duplicate join attempt for a given UUID from the same IP.
     * Returns true if the IP got banned (too many duplicate joins).
     */
    public boolean recordDuplicateJoin(UUID uuid, String ip) {
        if (!plugin.getConfig().getBoolean("security.duplicate-login.enabled", true)) return false;
        String key = uuid.toString() + ":" + ip;
        int attempts = duplicateJoinAttempts.getOrDefault(key, 0) + 1;
        duplicateJoinAttempts.put(key, attempts);
        int max = plugin.getConfig().getInt("security.duplicate-login.max-attempts", 3);
        // With the default of 3, the third duplicate join bans the IP for the brute-force ban
        // duration. The counter is then removed, so counting restarts from zero after the ban.
        if (attempts >= max) {
            // Ban the IP for the IP ban duration
            long banDuration =
                    plugin.getConfig().getLong("security.brute-force.ip-ban-duration", 600) * 1000;
            ipBanExpiry.put(ip, System.currentTimeMillis() + banDuration);
            duplicateJoinAttempts.remove(key);
            return true;
        }
        return false;
    }

    public void resetDuplicateJoin(UUID uuid, String ip) {
        duplicateJoinAttempts.remove(uuid.toString() + ":" + ip);
    }

    /**
     * Clears both the counter and any active lock; resetFailedAttempts only drops the counter and
     * leaves a lock in place.
     */
    public void resetAttempts(UUID uuid)       { failedAttempts.remove(uuid); lockExpiry.remove(uuid); }

    public boolean isLocked(UUID uuid) {
        Long expiry = lockExpiry.get(uuid);
        if (expiry == null) return false;
        // Expiry is checked lazily: the lock and its counter are deleted on the first check after
        // the end time.
        if (System.currentTimeMillis() > expiry) { lockExpiry.remove(uuid); failedAttempts.remove(uuid); return false; }
        return true;
    }

    public boolean isIPBanned(String ip) {
        Long expiry = ipBanExpiry.get(ip);
        if (expiry == null) return false;
        if (System.currentTimeMillis() > expiry) { ipBanExpiry.remove(ip); ipAttempts.remove(ip); return false; }
        return true;
    }

    public long getLockTimeRemaining(UUID uuid) {
        Long expiry = lockExpiry.get(uuid); if (expiry == null) return 0;
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public long getIPBanTimeRemaining(String ip) {
        Long expiry = ipBanExpiry.get(ip); if (expiry == null) return 0;
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public int getFailedAttempts(UUID uuid)    { return failedAttempts.getOrDefault(uuid, 0); }

    /**
     * For example, with a maximum of 5 and 3 failures this gives 2; it stays at 0 past the
     * maximum.
     */
    public int getRemainingAttempts(UUID uuid) {
        int max = plugin.getConfig().getInt("security.brute-force.max-attempts", 5);
        return Math.max(0, max - failedAttempts.getOrDefault(uuid, 0));
    }

    public long getLoginDelay(UUID uuid) {
        int attempts = failedAttempts.getOrDefault(uuid, 0);
        if (attempts == 0) return 0;
        int base = plugin.getConfig().getInt("security.brute-force.base-delay", 1000);
        // Doubling per failure: with a base of 1000 ms, attempts 1, 2 and 3 give 1000, 2000 and
        // 4000 ms.
        return (long)(base * Math.pow(2, attempts - 1));
    }

    /**
     * Unlike recordFailedAttempt, this bans regardless of counters and leaves ipAttempts
     * unchanged.
     */
    public void tempBanIP(String ip) {
        long banDuration = plugin.getConfig().getLong("security.brute-force.ip-ban-duration", 600) * 1000;
        ipBanExpiry.put(ip, System.currentTimeMillis() + banDuration);
    }

    public void unbanIP(String ip) { ipBanExpiry.remove(ip); ipAttempts.remove(ip); }
    public Map<String, Long> getIPBans() {
        // Expired bans are pruned first, with their failure counters, as isIPBanned does. The
        // returned view is read-only but reflects later changes.
        ipBanExpiry.keySet().forEach(this::isIPBanned);
        return Collections.unmodifiableMap(ipBanExpiry);
    }

    public void resetFailedAttempts(UUID uuid) { failedAttempts.remove(uuid); }

    private void startCleanupTask() {
        // Runs every 6000 ticks, five minutes at 20 ticks per second. The checks remove expired
        // locks and bans together with their failure counters.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            lockExpiry.keySet().forEach(this::isLocked);
            ipBanExpiry.keySet().forEach(this::isIPBanned);
        }, 6000L, 6000L);
    }
}
