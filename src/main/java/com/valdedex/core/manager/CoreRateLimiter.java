/*
 * Tracks failed logins per account and per IP. Once a counter reaches its configured maximum, the
 * account is locked or the IP banned for a fixed time. It also separately counts repeated joins
 * per account-and-IP pair. Expiry times are absolute epoch milliseconds held in concurrent maps.
 * Expired entries are removed lazily when isLocked or isIPBanned sees them, and those checks also
 * clear the matching counters, so counting restarts after a lock or ban lapses.
 */
package com.valdedex.core.manager;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CoreRateLimiter {

    /**
     * Counts are not cleared when the maximum is reached, so each further failure while at or
     * above it pushes the lock expiry out again.
     */
    private final Map<UUID, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lockExpiry = new ConcurrentHashMap<>();
    private final Map<String, Integer> ipAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> ipBanExpiry = new ConcurrentHashMap<>();
    private final Map<String, Integer> duplicateJoinAttempts = new ConcurrentHashMap<>();
    
    private final int maxAttempts;
    private final long lockDurationMs;
    private final int ipMaxAttempts;
    private final long ipBanDurationMs;
    private final int duplicateMaxAttempts;

    public CoreRateLimiter(int maxAttempts, long lockDurationSeconds, int ipMaxAttempts, long ipBanDurationSeconds, int duplicateMaxAttempts) {
        this.maxAttempts = maxAttempts;
        // Durations arrive in seconds and are stored in milliseconds; for example 300 seconds
        // becomes 300000.
        this.lockDurationMs = lockDurationSeconds * 1000L;
        this.ipMaxAttempts = ipMaxAttempts;
        this.ipBanDurationMs = ipBanDurationSeconds * 1000L;
        this.duplicateMaxAttempts = duplicateMaxAttempts;
    }

    public void recordFailedAttempt(UUID uuid, String ip) {
        // The UUID and IP counters both rise on each call. For example, with maxAttempts 3, the
        // third failure stores the current time plus lockDurationMs as the lock expiry.
        int attempts = failedAttempts.getOrDefault(uuid, 0) + 1;
        failedAttempts.put(uuid, attempts);
        
        int ipAttempt = ipAttempts.getOrDefault(ip, 0) + 1;
        ipAttempts.put(ip, ipAttempt);
        
        if (attempts >= maxAttempts) {
            lockExpiry.put(uuid, System.currentTimeMillis() + lockDurationMs);
        }
        if (ipAttempt >= ipMaxAttempts) {
            ipBanExpiry.put(ip, System.currentTimeMillis() + ipBanDurationMs);
        }
    }

    public boolean recordDuplicateJoin(UUID uuid, String ip) {
        // The key joins UUID and IP with a colon, so the same account joining from another address
        // is counted separately.
        String key = uuid.toString() + ":" + ip;
        int attempts = duplicateJoinAttempts.getOrDefault(key, 0) + 1;
        duplicateJoinAttempts.put(key, attempts);
        // Reaching the limit bans only the IP, for the same duration as login-failure bans, and
        // drops the pair's counter so counting starts fresh afterwards.
        if (attempts >= duplicateMaxAttempts) {
            ipBanExpiry.put(ip, System.currentTimeMillis() + ipBanDurationMs);
            duplicateJoinAttempts.remove(key);
            return true;
        }
        return false;
    }

    public void resetDuplicateJoin(UUID uuid, String ip) {
        duplicateJoinAttempts.remove(uuid.toString() + ":" + ip);
    }

    public void resetAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
        lockExpiry.remove(uuid);
    }

    /**
     * Reset chỉ số lần đăng nhập sai (KHÔNG xóa lock expiry).
     */
    public void resetFailedAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
    }

    public boolean isLocked(UUID uuid) {
        Long expiry = lockExpiry.get(uuid);
        if (expiry == null) return false;
        // The exact expiry millisecond still counts as locked; only strictly later times release
        // the lock and reset the counter.
        if (System.currentTimeMillis() > expiry) {
            lockExpiry.remove(uuid);
            failedAttempts.remove(uuid);
            return false;
        }
        return true;
    }

    public boolean isIPBanned(String ip) {
        Long expiry = ipBanExpiry.get(ip);
        if (expiry == null) return false;
        if (System.currentTimeMillis() > expiry) {
            ipBanExpiry.remove(ip);
            ipAttempts.remove(ip);
            return false;
        }
        return true;
    }

    public long getLockTimeRemaining(UUID uuid) {
        Long expiry = lockExpiry.get(uuid);
        if (expiry == null) return 0;
        // Integer division floors to whole seconds, so 1999 ms left reports 1. A lapsed expiry
        // reports 0 rather than a negative value, and the entry is not removed here.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public long getIPBanTimeRemaining(String ip) {
        Long expiry = ipBanExpiry.get(ip);
        if (expiry == null) return 0;
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public int getFailedAttempts(UUID uuid) {
        return failedAttempts.getOrDefault(uuid, 0);
    }

    public int getRemainingAttempts(UUID uuid) {
        // With maxAttempts 5 and 2 recorded failures this returns 3; it never goes below 0.
        return Math.max(0, maxAttempts - failedAttempts.getOrDefault(uuid, 0));
    }

    public void tempBanIP(String ip) {
        // A manual ban uses the configured duration and leaves the IP failure counter as it is.
        ipBanExpiry.put(ip, System.currentTimeMillis() + ipBanDurationMs);
    }

    public void unbanIP(String ip) {
        ipBanExpiry.remove(ip);
        ipAttempts.remove(ip);
    }

    /**
     * Expired bans are pruned first, with their failure counters, as isIPBanned does. The returned
     * view is read-only but still backed by the live map.
     */
    public Map<String, Long> getIPBans() {
        ipBanExpiry.keySet().forEach(this::isIPBanned);
        return Collections.unmodifiableMap(ipBanExpiry);
    }

    /**
     * Expired locks and bans are pruned by their checks, which reset the attempt counters with them.
     */
    public void cleanupExpired() {
        lockExpiry.keySet().forEach(this::isLocked);
        ipBanExpiry.keySet().forEach(this::isIPBanned);
    }
}
