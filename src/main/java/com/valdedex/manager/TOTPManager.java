package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.core.manager.CoreTOTPManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The Bukkit side's CoreTOTPManager: the issuer, QR link and recovery-code amount are read from
 * config.yml at each use, and the pending flag of a login that waits for its code is kept here.
 */
public class TOTPManager extends CoreTOTPManager {

    private final ValdeDex plugin;
    private final Map<UUID, Boolean> pendingTOTP = new ConcurrentHashMap<>();

    public TOTPManager(ValdeDex plugin) {
        super(0, null, null);
        this.plugin = plugin;
    }

    @Override
    protected int recoveryCodesAmount() {
        return plugin.getConfig().getInt("main.totp.recovery-codes-amount", 16);
    }

    @Override
    protected String issuer() {
        return plugin.getConfig().getString("main.totp.totp-issuer", "ValdeDex");
    }

    @Override
    protected String qrGeneratorUrl() {
        return plugin.getConfig().getString("main.totp.qr-generator-url");
    }

    @Override
    protected Logger logger() {
        return plugin.getLogger();
    }

    @Override
    public void disableTOTP(UUID uuid) {
        super.disableTOTP(uuid);
        pendingTOTP.remove(uuid);
    }

    @Override
    public void setPendingTOTP(UUID uuid, boolean pending) {
        if (pending) pendingTOTP.put(uuid, true);
        else pendingTOTP.remove(uuid);
    }

    public boolean isPendingTOTP(UUID uuid) {
        return pendingTOTP.getOrDefault(uuid, false);
    }
}
