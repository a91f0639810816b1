/*
 * Decides whether an IP belongs to a VPN or proxy by querying the proxycheck.io service with a
 * blocking HTTP request, optionally also treating hosting networks as blocked. Loopback, common
 * private ranges and whitelisted addresses return false without a lookup. Answers, including
 * failed lookups treated as not a VPN, are cached for thirty minutes. A set of addresses being
 * looked up makes concurrent callers for the same address get false instead of sending a second
 * request.
 */
package com.valdedex.core.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoreVpnChecker {

    private static final String API_URL = "https://proxycheck.io/v2/%s?vpn=1&asn=1";
    /**
     * 30 × 60 × 1000 gives 1,800,000 ms, thirty minutes.
     */
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000;

    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
    private final Map<String, Long> cacheTime = new ConcurrentHashMap<>();
    private final Set<String> checking = ConcurrentHashMap.newKeySet();

    private final boolean enabled;
    private final boolean blockHosting;
    private final int timeout;
    private final List<String> whitelist;

    public CoreVpnChecker(boolean enabled, boolean blockHosting, int timeout, List<String> whitelist) {
        this.enabled = enabled;
        this.blockHosting = blockHosting;
        this.timeout = timeout;
        this.whitelist = whitelist;
    }

    public boolean isVpn(String ip) {
        if (!enabled) return false;
        if (whitelist.contains(ip)) return false;
        // The pattern covers 172.16.x.x through 172.31.x.x; IPv6 loopback is matched only in its
        // short "::1" form.
        if (ip.startsWith("127.") || ip.startsWith("192.168.") || ip.startsWith("10.") || ip.equals("::1") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return false;

        Long ts = cacheTime.get(ip);
        // Stale entries are not deleted here; an age of thirty minutes or more simply leads to a
        // fresh lookup.
        if (ts != null && System.currentTimeMillis() - ts < CACHE_DURATION_MS) {
            return cache.getOrDefault(ip, false);
        }

        // A lookup already running for this address makes this call answer false rather than wait
        // for it.
        if (checking.contains(ip)) return false;
        checking.add(ip);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(String.format(API_URL, ip)).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            // A non-200 reply is cached as false, so the address is not queried again for thirty
            // minutes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                cache.put(ip, false);
                cacheTime.put(ip, System.currentTimeMillis());
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            String json = sb.toString();
            // The JSON is scanned as text rather than parsed, and a hosting type only counts when
            // blockHosting is set.
            boolean result = json.contains("\"proxy\":\"yes\"") || (blockHosting && json.contains("\"type\":\"Hosting\""));
            cache.put(ip, result);
            cacheTime.put(ip, System.currentTimeMillis());
            return result;
        } catch (IOException e) {
            cache.put(ip, false);
            cacheTime.put(ip, System.currentTimeMillis());
            return false;
        } finally {
            // Clearing the mark in finally lets later calls query again after any outcome,
            // including exceptions.
            checking.remove(ip);
        }
    }

    /**
     * Forces the next isVpn call for this address to query the service again.
     */
    public void invalidateCache(String ip) {
        cache.remove(ip);
        cacheTime.remove(ip);
    }
}
