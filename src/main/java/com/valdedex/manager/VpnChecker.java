/*
 * Decides whether an IP counts as a VPN or proxy by querying a remote proxy-check HTTP service,
 * with a config switch, a whitelist and a local-range bypass checked first. Verdicts are cached
 * per IP for 30 minutes in two parallel maps, one for the verdict and one for when it was stored;
 * non-200 replies and I/O failures are cached as false too. A set of IPs being looked up keeps one
 * request in flight per address. A lookup blocks the caller for up to the configured timeout on
 * connect and again on read.
 */
package com.valdedex.manager;

import com.valdedex.ValdeDex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VpnChecker {

    private final ValdeDex plugin;
    private static final String API_URL = "https://proxycheck.io/v2/%s?vpn=1&asn=1";
    /**
     * Written together with cacheTime; isVpn trusts cacheTime and falls back to false if the
     * verdict is absent.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
    private final Map<String, Long> cacheTime = new ConcurrentHashMap<>();
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000L; // 30 min
    private final Set<String> checking = ConcurrentHashMap.newKeySet();

    public VpnChecker(ValdeDex plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("vpn-check.enabled", false);
    }

    public boolean isVpn(String ip) {
        if (!isEnabled()) return false;

        // Check whitelist
        List<String> whitelist = plugin.getConfig().getStringList("vpn-check.whitelist");
        // Exact string match against the list, read from config on each call.
        if (whitelist.contains(ip)) return false;

        // Skip private IPs
        if (ip.startsWith("127.") || ip.startsWith("192.168.") || ip.startsWith("10.") || ip.equals("::1") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return false;

        // Check cache
        Long ts = cacheTime.get(ip);
        // An entry stored 29 minutes ago returns its verdict; at 30 minutes or more a new lookup
        // is made.
        if (ts != null && System.currentTimeMillis() - ts < CACHE_DURATION_MS) {
            return cache.getOrDefault(ip, false);
        }

        // Prevent concurrent checks for same IP
        if (checking.contains(ip)) return false;
        checking.add(ip);

        try {
            // The same millisecond value bounds both connect and read, so one call can wait about
            // twice this.
            int timeout = plugin.getConfig().getInt("vpn-check.check-timeout", 3000);
            HttpURLConnection conn = (HttpURLConnection) new URL(String.format(API_URL, ip)).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            // A non-200 reply is cached as false for the full cache period.
            if (code != HttpURLConnection.HTTP_OK) {
                cache.put(ip, false);
                cacheTime.put(ip, System.currentTimeMillis());
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            String json = sb.toString();

            // Simple parsing — check "proxy":"yes", or "type":"Hosting" when hosting is blocked
            boolean isProxy = json.contains("\"proxy\":\"yes\"");
            // Hosting only counts when block-hosting is on; both tests are plain substring matches
            // on the raw response body.
            boolean isHosting = plugin.getConfig().getBoolean("vpn-check.block-hosting", false) && json.contains("\"type\":\"Hosting\"");
            boolean result = isProxy || isHosting;

            cache.put(ip, result);
            cacheTime.put(ip, System.currentTimeMillis());
            // Only positive results are logged.
            if (result) plugin.getLoggerUtil().log("VPN/PROXY DETECTED: " + ip);
            return result;
        } catch (IOException e) {
            // On error, allow access (fail-open)
            cache.put(ip, false);
            cacheTime.put(ip, System.currentTimeMillis());
            return false;
        } finally {
            // Runs on every path, early return and exceptions included, so the IP is never left
            // marked as in progress.
            checking.remove(ip);
        }
    }

    /**
     * Dropping both maps forces the next isVpn call for this IP to query again.
     */
    public void invalidateCache(String ip) {
        cache.remove(ip);
        cacheTime.remove(ip);
    }
}
