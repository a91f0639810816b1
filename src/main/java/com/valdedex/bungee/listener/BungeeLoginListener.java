/*
 * Drives a player's authentication through proxy connection events. At login it rejects
 * connections flagged as VPN or from a banned IP. After login it either authenticates the player
 * at once, through a premium UUID or a stored auto-login check, and sends them to the main server,
 * or sends them to limbo. When an authenticated player reaches the main server, it tells the
 * backend their auth state and greets them after a configured delay. On disconnect it clears the
 * session and the rate limiter's duplicate-join record. Session state lives in BungeeAuthManager
 * and is shared with BungeeCommandListener.
 */
package com.valdedex.bungee.listener;

import com.valdedex.bungee.ValdeDexBungee;
import com.valdedex.bungee.manager.BungeeAuthManager;
import com.valdedex.bungee.manager.BungeeMessagingManager;
import com.valdedex.core.util.CoreLoggerUtil;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class BungeeLoginListener implements Listener {

    private final ValdeDexBungee plugin;
    private final BungeeAuthManager authManager;
    private final BungeeMessagingManager messaging;
    private final CoreLoggerUtil logger;

    public BungeeLoginListener(ValdeDexBungee plugin, BungeeAuthManager authManager,
                               BungeeMessagingManager messaging, CoreLoggerUtil logger) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.messaging = messaging;
        this.logger = logger;
    }

    /**
     * LOWEST priority runs this handler before normal-priority listeners. The VPN check comes
     * first; a VPN connection is rejected without consulting the IP ban.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(LoginEvent event) {
        // The same address string is used for the VPN lookup, the ban lookup and the kick log
        // line.
        String ip = event.getConnection().getAddress().getAddress().getHostAddress();

        if (plugin.getVpnChecker().isVpn(ip)) {
            event.setCancelReason(TextComponent.fromLegacyText(
                    color(plugin.getCfg().getString("vpn-check.kick-message", "&cVPN not allowed!"))
            ));
            event.setCancelled(true);
            logger.log("VPN KICK: " + event.getConnection().getName() + " from " + ip);
            return;
        }

        if (plugin.getRateLimiter().isIPBanned(ip)) {
            // The remaining time is printed with an "s" suffix, so a value of 90 shows as "Try
            // again in 90s."
            long remaining = plugin.getRateLimiter().getIPBanTimeRemaining(ip);
            event.setCancelReason(TextComponent.fromLegacyText(
                    color("&cYour IP is banned! Try again in &e" + remaining + "s.")
            ));
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();

        // 1. ПРЕМИУМ: проверка синхронная
        if (plugin.getCfg().getBoolean("premium.enabled", true) && authManager.isPremiumUUID(player.getUniqueId())) {
            // Premium players are marked as authenticated without a password or a database lookup,
            // but only while premium.enabled is true, which is the default.
            authManager.setAuthenticated(player.getUniqueId());
            logger.log("PREMIUM AUTO-LOGIN: " + player.getName() + " (" + player.getUniqueId() + ")");
            sendToMain(player);
            return;
        }

        // 2. Асинхронная проверка автологина в БД
        plugin.getDb().getPlayerData(player.getUniqueId()).thenAccept(data -> {
            // A player who left meanwhile has already been cleared by onDisconnect.
            if (!player.isConnected()) return;
            // After a restart only the stored row still knows the TOTP secret and the codes.
            if (data != null) plugin.getTotpManager().loadFromDatabase(player.getUniqueId(), data.getTotpSecret(), data.getRecoveryCodes());
            // Auto-login succeeds only when a row exists and verifyAutoLogin accepts this player
            // against it; any other outcome goes to limbo.
            if (data != null && authManager.verifyAutoLogin(player, data)) {
                authManager.setAuthenticated(player.getUniqueId());
                logger.log("AUTO-LOGIN: " + player.getName());
                sendToMain(player);
            } else {
                sendToLimbo(player);
            }
        });
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        ProxiedPlayer player = event.getPlayer();

        String mainServer = plugin.getCfg().getString("main-server", "lobby");
        // Arrivals at any other backend, including limbo, are ignored.
        if (!event.getServer().getInfo().getName().equals(mainServer)) return;

        // Проверка авторизации
        if (!authManager.isAuthenticated(player.getUniqueId())) return;

        // Задержка перед отправкой сообщения
        long delay = plugin.getCfg().getLong("post-auth-message-delay", 1000L);

        // The delay defaults to 1000 ms. The task checks the connection again, because the player
        // may leave during the wait. Each time an authenticated player arrives at the main server,
        // another greeting is scheduled.
        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            if (!player.isConnected()) return;

            // The backend is sent the auth state before the player sees the greeting.
            messaging.sendAuthState(player);

            boolean isPremium = authManager.isPremiumUUID(player.getUniqueId());
            if (isPremium) {
                String msg = plugin.getCfg().getString("premium.welcome-message", "&aWelcome to a premium session, &e%player%&a!")
                        .replace("%player%", player.getName());
                player.sendMessage(TextComponent.fromLegacyText(color(msg)));
            } else {
                player.sendMessage(TextComponent.fromLegacyText(color(plugin.getMessage("login-success"))));
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // The session is dropped, so the next join starts unauthenticated unless the premium or
        // auto-login path applies again.
        authManager.removeAuthenticated(player.getUniqueId());
        // The duplicate-join reset needs an address string, so it is skipped when the address is
        // null.
        if (player.getAddress() != null) {
            plugin.getRateLimiter().resetDuplicateJoin(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
        }
        logger.log("DISCONNECT: " + player.getName());
    }

    private void sendToMain(ProxiedPlayer player) {
        String mainServer = plugin.getCfg().getString("main-server", "lobby");
        ServerInfo server = plugin.getProxy().getServerInfo(mainServer);
        if (server != null) player.connect(server);
    }

    private void sendToLimbo(ProxiedPlayer player) {
        String limboServer = plugin.getCfg().getString("limbo-server", "limbo");
        ServerInfo server = plugin.getProxy().getServerInfo(limboServer);
        // A missing limbo server disconnects the player with a message and logs a warning, instead
        // of leaving an unauthenticated player where they are.
        if (server != null) {
            player.connect(server);
        } else {
            player.disconnect(TextComponent.fromLegacyText(
                    color("&cLimbo server offline. Contact an administrator.")
            ));
            plugin.getLogger().warning("Limbo server '" + limboServer + "' not found!");
        }
    }

    /**
     * Translates ampersand color codes into section-sign codes for legacy text.
     */
    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
