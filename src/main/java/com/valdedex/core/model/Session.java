package com.valdedex.core.model;

import java.util.UUID;

/**
 * In-memory session record.
 *
 * Immutable identity fields (uuid, token, ip) are final.
 * Only lastActivity is mutable — updated on every activity touch.
 */
public class Session {

    private final UUID   uuid;
    private final String token;
    private final String ip;
    /**
     * Milliseconds since the epoch from the system clock; set at construction and afterwards
     * changed only by updateActivity().
     */
    private long         lastActivity;

    public Session(UUID uuid, String token, String ip) {
        this.uuid         = uuid;
        this.token        = token;
        this.ip           = ip;
        this.lastActivity = System.currentTimeMillis();
    }

    public UUID   getUuid()         { return uuid; }
    public String getToken()        { return token; }
    public String getIp()           { return ip; }
    public long   getLastActivity() { return lastActivity; }

    /**
     * Each call replaces the timestamp with the current time.
     */
    public void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }
}
