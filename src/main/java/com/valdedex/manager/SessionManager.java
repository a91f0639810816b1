/*
 * Tracks which players hold a login session, keyed by UUID, with the random token and the IP seen
 * when the session was created, next to two flag sets: players who still have to authenticate and
 * players flagged as pending duplicates. createSession moves a player out of the unauthenticated
 * set, and an IP change or inactivity past the configured timeout moves them back, either in
 * validateSession or in the periodic cleanup. The timeout is read from config in seconds at each
 * use. Concurrent collections are used because the cleanup runs off the main thread.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.model.Session;
import com.valdedex.util.TokenUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class SessionManager {

    private final ValdeDex plugin;
    /**
     * Holding an entry here is all isAuthenticated checks; IP and expiry are only enforced by
     * validateSession and the cleanup task.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Filled by invalidation, expiry, markPendingDuplicate and addUnauthenticated; createSession
     * is the only method that takes a player out.
     */
    private final Set<UUID> unauthenticatedPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingDuplicates = ConcurrentHashMap.newKeySet();

    public SessionManager(ValdeDex plugin) {
        this.plugin = plugin;
        // The cleanup is scheduled during construction, so the plugin's scheduler must already be
        // usable here.
        startCleanupTask();
    }

    public String createSession(Player player) {
        // With no known address, no session is made, null is returned and the player stays
        // unauthenticated.
        if (player.getAddress() == null) return null;
        String token = TokenUtil.generateToken();
        String ip = player.getAddress().getAddress().getHostAddress();
        Session session = new Session(player.getUniqueId(), token, ip);
        // put replaces any session already held for this UUID, so the earlier token no longer
        // exists here.
        sessions.put(player.getUniqueId(), session);
        unauthenticatedPlayers.remove(player.getUniqueId());
        return token;
    }

    public boolean isAuthenticated(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public boolean validateSession(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        if (player.getAddress() == null) return false;
        String currentIP = player.getAddress().getAddress().getHostAddress();
        // If IP changed, invalidate session
        if (!session.getIp().equals(currentIP)) {
            invalidateSession(player.getUniqueId());
            return false;
        }
        // Default 3600 s becomes 3,600,000 ms, so a session idle for more than an hour fails and
        // is dropped.
        long timeout = plugin.getConfig().getLong("security.session-timeout", 3600) * 1000L;
        if (System.currentTimeMillis() - session.getLastActivity() > timeout) {
            invalidateSession(player.getUniqueId());
            return false;
        }
        // Each successful validation restarts the inactivity window.
        session.updateActivity();
        return true;
    }

    public void invalidateSession(UUID uuid) {
        sessions.remove(uuid);
        unauthenticatedPlayers.add(uuid);
        pendingDuplicates.remove(uuid); // Also remove pending duplicate flag
    }

    public void markPendingDuplicate(UUID uuid) {
        pendingDuplicates.add(uuid);
        unauthenticatedPlayers.add(uuid);
    }

    public boolean isPendingDuplicate(UUID uuid) {
        return pendingDuplicates.contains(uuid);
    }

    public void resolveDuplicate(UUID uuid) {
        pendingDuplicates.remove(uuid);
    }

    public void updateActivity(UUID uuid) {
        Session session = sessions.get(uuid);
        if (session != null) session.updateActivity();
    }

    public void addUnauthenticated(UUID uuid) {
        unauthenticatedPlayers.add(uuid);
    }

    public boolean isUnauthenticated(UUID uuid) {
        return unauthenticatedPlayers.contains(uuid);
    }

    public int getActiveSessionCount() {
        return sessions.size();
    }

    /**
     * Pending-duplicate flags are left as they are.
     */
    public void clearAll() {
        sessions.clear();
        unauthenticatedPlayers.clear();
    }

    private void startCleanupTask() {
        // First run after 1200 ticks, then every 1200 ticks, which is 60 s at 20 ticks per second.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long inactivityTimeout = plugin.getConfig().getLong("security.session-timeout", 3600) * 1000L;
            long now = System.currentTimeMillis();
            // Each expired entry is removed and its player marked unauthenticated in the same
            // pass, so they must log in again.
            sessions.entrySet().removeIf(e -> {
                if (now - e.getValue().getLastActivity() > inactivityTimeout) {
                    unauthenticatedPlayers.add(e.getKey());
                    return true;
                }
                return false;
            });
        }, 1200L, 1200L);
    }
}
