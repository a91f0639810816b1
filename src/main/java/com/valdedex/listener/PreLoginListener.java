package com.valdedex.listener;

import com.valdedex.ValdeDex;
import com.valdedex.manager.RateLimiter;
import com.valdedex.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Screens joins before the player exists, on the server's login thread: banned IPs, invalid
 * nicknames, VPN addresses, anti-bot floods and a second join of a name already online.
 */
public class PreLoginListener implements Listener {

    private final ValdeDex plugin;

    public PreLoginListener(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        String name = event.getName();
        RateLimiter rateLimiter = plugin.getRateLimiter();

        if (rateLimiter.isIPBanned(ip)) {
            refuse(event, msg("messages.login-ip-banned")
                .replace("%time%", String.valueOf(rateLimiter.getIPBanTimeRemaining(ip))), name, ip, "IP BANNED");
            return;
        }
        if (!plugin.getNicknameValidator().isValid(name)) {
            refuse(event, msg("messages.invalid-nickname"), name, ip, "INVALID NICKNAME");
            return;
        }
        // Blocks this login thread for up to the check timeout; a failed lookup lets the player in.
        if (plugin.getVpnChecker().isVpn(ip)) {
            refuse(event, msg("messages.vpn-blocked"), name, ip, "VPN");
            return;
        }
        if (plugin.getSecurityManager().checkBotJoin(ip)) {
            refuse(event, msg("messages.anti-bot"), name, ip, "ANTI-BOT");
            return;
        }
        if (Bukkit.getPlayerExact(name) != null) {
            // The online player keeps their place; repeated tries from one IP ban that IP.
            boolean banned = rateLimiter.recordDuplicateJoin(event.getUniqueId(), ip);
            refuse(event, msg(banned ? "messages.duplicate-login-banned" : "messages.duplicate-login"), name, ip,
                banned ? "DUPLICATE LOGIN, IP BANNED" : "DUPLICATE LOGIN");
        }
    }

    private void refuse(AsyncPlayerPreLoginEvent event, String reason, String name, String ip, String what) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, reason);
        plugin.getLoggerUtil().log("JOIN REFUSED (" + what + "): " + name + " (" + ip + ")");
    }

    private String msg(String key) {
        String prefix = plugin.getMessagesConfig().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessagesConfig().getString(key, key));
    }
}
