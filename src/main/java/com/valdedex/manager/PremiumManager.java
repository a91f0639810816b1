package com.valdedex.manager;

import com.valdedex.ValdeDex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Decides auto-login for Bedrock and online-mode players. On offline-mode servers it also blocks
 * names that Mojang reports as existing unless the UUID is version 4. Mojang answers are cached by
 * lowercase name.
 */
public class PremiumManager {

    private final ValdeDex plugin;

    private final Map<String,  Boolean> premiumCache    = new ConcurrentHashMap<>();
    private final Map<String,  Long>    cacheTimestamps = new ConcurrentHashMap<>();

    // Bedrock players detected via Floodgate
    private final Set<UUID> bedrockPlayers   = ConcurrentHashMap.newKeySet();

    // Players auto-logged in as premium this session
    private final Set<UUID> verifiedPremium  = ConcurrentHashMap.newKeySet();

    /**
     * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
     */
    private static final long   CACHE_DURATION_MS = 10 * 60 * 1000L;
    private static final String MOJANG_API        =
            "https://api.mojang.com/users/profiles/minecraft/%s";

    private boolean floodgatePresent = false;

    public PremiumManager(ValdeDex plugin) {
        this.plugin = plugin;
        // Both spellings of the plugin name are checked. Detection happens only once, here.
        floodgatePresent = plugin.getServer().getPluginManager()
                .getPlugin("floodgate") != null
                || plugin.getServer().getPluginManager()
                .getPlugin("Floodgate") != null;

        if (floodgatePresent) {
            plugin.getLogger().info(
                    "[ValdeDex] Floodgate detected — Bedrock auto-login enabled.");
        }
        if (plugin.getServer().getOnlineMode()) {
            plugin.getLogger().info(
                    "[ValdeDex] Server is in online-mode — premium auto-login enabled.");
        }
    }

    // ── Auto-login check ─────────────────────────────────────────────────────

    /**
     * Returns true if this player should skip /register and /login.
     *
     * Cases:
     *  1. Bedrock via Floodgate
     *  2. Server in online-mode AND premium enabled in config
     */
    public boolean shouldAutoLogin(Player player) {
        // Case 1: Bedrock
        if (isBedrockPlayer(player)) {
            // This mark is what later lets shouldBlockAsPremiumImpersonation pass the player,
            // since that check reads only the set and not Floodgate. shouldAutoLogin therefore has
            // to run first.
            markBedrock(player.getUniqueId());
            plugin.getLoggerUtil().log("BEDROCK AUTO-LOGIN: "
                    + player.getName() + " (" + player.getUniqueId() + ")");
            return true;
        }

        // Case 2: Server is online-mode — all players are Mojang authenticated
        if (plugin.getServer().getOnlineMode()) {
            // Verify premium is enabled in config
            if (plugin.getConfig().getBoolean("premium.enabled", false)) {
                // With online-mode on but premium.enabled off, the method falls through to false
                // and the normal login applies.
                markVerifiedPremium(player.getUniqueId());
                plugin.getLoggerUtil().log("PREMIUM AUTO-LOGIN (online-mode): "
                        + player.getName() + " (" + player.getUniqueId() + ")");
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if this player should be blocked
     * because it's a premium name joining without Mojang auth.
     */
    public CompletableFuture<Boolean> shouldBlockAsPremiumImpersonation(Player player) {
        // Only relevant in offline-mode servers
        if (plugin.getServer().getOnlineMode()) {
            // In online mode the server itself has already checked the account with Mojang.
            return CompletableFuture.completedFuture(false);
        }

        // Only enforce if name-protection is enabled in config
        if (!plugin.getConfig().getBoolean("premium.name-protection", true)) {
            return CompletableFuture.completedFuture(false);
        }

        // Bedrock players are allowed through
        if (isBedrock(player.getUniqueId())) {
            return CompletableFuture.completedFuture(false);
        }

        // Already verified as premium this session
        if (isVerifiedPremium(player.getUniqueId())) {
            return CompletableFuture.completedFuture(false);
        }

        // Check if this name belongs to a real Mojang account
        return isPremiumName(player.getName()).thenApply(isPremium -> {
            if (!isPremium) return false; // cracked name — allow through

            // Premium name: block only if the UUID is not an online-mode one
            if (!isOnlineModeUUID(player.getUniqueId())) {
                plugin.getLoggerUtil().log("PREMIUM NAME PROTECTION — blocked cracked player: "
                        + player.getName() + " (" + player.getUniqueId() + ") from IP "
                        + player.getAddress().getAddress().getHostAddress());
                return true;
            }
            return false;
        });
    }

    /**
     * Checks if the UUID looks like one issued by Mojang (version 4).
     * Offline-mode UUIDs are name-based and therefore version 3.
     */
    public boolean isOnlineModeUUID(UUID uuid) {
        // Any version other than 4 counts as offline.
        return uuid.version() == 4;
    }

    public boolean isBedrockPlayer(Player player) {
        if (!plugin.getConfig().getBoolean("bedrock.auto-login", true)) return false;
        if (!floodgatePresent) return false;
        // Catching NoClassDefFoundError keeps a missing Floodgate API from throwing out of this
        // check.
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            return api != null && api.isFloodgatePlayer(player.getUniqueId());
        } catch (NoClassDefFoundError | Exception e) {
            return false;
        }
    }

    public void markBedrock(UUID uuid)      { bedrockPlayers.add(uuid); }
    public boolean isBedrock(UUID uuid)     { return bedrockPlayers.contains(uuid); }

    public void markVerifiedPremium(UUID uuid)     { verifiedPremium.add(uuid); }
    public boolean isVerifiedPremium(UUID uuid)    { return verifiedPremium.contains(uuid); }

    // ── Mojang name check ─────────────────────────────────────────────────────

    public CompletableFuture<Boolean> isPremiumName(String username) {
        // Names differing only in case share one cache entry. The request still uses the name as
        // given.
        String key = username.toLowerCase();
        Long ts = cacheTimestamps.get(key);
        // A cache hit younger than ten minutes returns a completed future with no request. A
        // missing value reads as false.
        if (ts != null && System.currentTimeMillis() - ts < CACHE_DURATION_MS) {
            return CompletableFuture.completedFuture(premiumCache.getOrDefault(key, false));
        }
        int timeout = plugin.getConfig().getInt("premium.check-timeout", 3000);
        // With no executor given, the blocking HTTP call runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(String.format(MOJANG_API, username)).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("GET");
                // Only status 200 counts as premium. Any other status is cached as not premium.
                boolean premium = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                premiumCache.put(key, premium);
                cacheTimestamps.put(key, System.currentTimeMillis());
                return premium;
            } catch (IOException e) {
                // Network errors and timeouts are cached as not premium for the full ten minutes,
                // so the name is not blocked during that time.
                premiumCache.put(key, false);
                cacheTimestamps.put(key, System.currentTimeMillis());
                return false;
            }
        });
    }

    /**
     * Clears only the session sets; cached Mojang answers stay until they age out or
     * invalidateCache runs.
     */
    public void cleanup(UUID uuid) {
        verifiedPremium.remove(uuid);
        bedrockPlayers.remove(uuid);
    }

    public void invalidateCache(String username) {
        String key = username.toLowerCase();
        premiumCache.remove(key);
        cacheTimestamps.remove(key);
    }
}
