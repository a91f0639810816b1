/*
 * Immutable holder for one account row, built by getPlayerData in the constructor's argument
 * order; every field is final and read only through getters.
 */
package com.valdedex.core.model;

/**
 * One stored account row, as CoreDatabaseManager reads it. Passwords and IPs are held only in
 * hashed form.
 */
public class PlayerData {

    private final String hashedPassword;
    /**
     * May be null, since the ip column allows it.
     */
    private final String hashedIP;
    /**
     * Milliseconds since the epoch, as written by registerPlayer and updateLastLogin.
     */
    private final long   lastLogin;
    private final int    failedAttempts;
    private final boolean locked;
    private final boolean manualLogout;
    /**
     * Null when TOTP is off, since disableTOTP stores NULL in that column.
     */
    private final String totpSecret;
    /** Comma-joined, as enableTOTP stores them. */
    private final String recoveryCodes;

    /**
     * Arguments are positional and several share a type, so swapping two, such as hashedPassword
     * and hashedIP, still compiles but fills the wrong fields.
     */
    public PlayerData(String hashedPassword, String hashedIP, long lastLogin,
                      int failedAttempts, boolean locked, boolean manualLogout,
                      String totpSecret, String recoveryCodes) {
        this.hashedPassword = hashedPassword;
        this.hashedIP       = hashedIP;
        this.lastLogin      = lastLogin;
        this.failedAttempts = failedAttempts;
        this.locked         = locked;
        this.manualLogout   = manualLogout;
        this.totpSecret     = totpSecret;
        this.recoveryCodes  = recoveryCodes;
    }

    public String  getHashedPassword() { return hashedPassword; }
    public String  getHashedIP()       { return hashedIP; }
    public long    getLastLogin()      { return lastLogin; }
    public int     getFailedAttempts() { return failedAttempts; }
    public boolean isLocked()          { return locked; }
    public boolean isManualLogout()    { return manualLogout; }
    public String  getTotpSecret()     { return totpSecret; }
    public String  getRecoveryCodes()  { return recoveryCodes; }
}
