/*
 * Ties a player UUID to a token and an IP address, and records the time of last activity in epoch
 * milliseconds.
 */
package com.valdedex.model;

import java.util.UUID;

public class Session {

    private final UUID uuid;
    private final String token;
    private final String ip;
    private long lastActivity;

    public Session(UUID uuid, String token, String ip) {
        this.uuid = uuid;
        this.token = token;
        this.ip = ip;
        this.lastActivity = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    public String getIp() {
        return ip;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * Moves only the timestamp to now; the UUID, token and IP stay as they were built.
     */
    public void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }
}
