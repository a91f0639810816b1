package com.valdedex.core.model;

import java.util.UUID;

/**
 * One stored account row, as CoreDatabaseManager reads it. Passwords and IPs are held only in
 * hashed form.
 */
public class PlayerData {

    private final UUID   uuid;
    private final String hashedPassword;
    private final String hashedIP;
    private final long   registeredAt;
    private final long   lastLogin;
    private final int    failedAttempts;
    private final boolean locked;
    private final boolean manualLogout;
    private final String totpSecret;
    /** Comma-joined, as enableTOTP stores them. */
    private final String recoveryCodes;

    public PlayerData(UUID uuid, String hashedPassword, String hashedIP, long registeredAt, long lastLogin,
                      int failedAttempts, boolean locked, boolean manualLogout,
                      String totpSecret, String recoveryCodes) {
        this.uuid           = uuid;
        this.hashedPassword = hashedPassword;
        this.hashedIP       = hashedIP;
        this.registeredAt   = registeredAt;
        this.lastLogin      = lastLogin;
        this.failedAttempts = failedAttempts;
        this.locked         = locked;
        this.manualLogout   = manualLogout;
        this.totpSecret     = totpSecret;
        this.recoveryCodes  = recoveryCodes;
    }

    public UUID    getUuid()           { return uuid; }
    public String  getHashedPassword() { return hashedPassword; }
    public String  getHashedIP()       { return hashedIP; }
    public long    getRegisteredAt()   { return registeredAt; }
    public long    getLastLogin()      { return lastLogin; }
    public int     getFailedAttempts() { return failedAttempts; }
    public boolean isLocked()          { return locked; }
    public boolean isManualLogout()    { return manualLogout; }
    public String  getTotpSecret()     { return totpSecret; }
    public String  getRecoveryCodes()  { return recoveryCodes; }
}
