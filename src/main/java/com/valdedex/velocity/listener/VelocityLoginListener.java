/*
 * Holds players on a Velocity proxy until they authenticate, with one handler for each connection
 * stage. Pre-login turns away VPN and IP-banned addresses. Login loads the stored player row into
 * a per-UUID cache and primes TOTP state. Post-login either marks the player authenticated through
 * premium, Bedrock or IP auto-login, or starts a kick timer and a repeating title reminder.
 * Routing keeps unauthenticated players on the limbo server. Once an authenticated player reaches
 * another server, the auth state is pushed to that backend. Disconnect clears the cache, both
 * timers and the authenticated flag.
 */
package com.valdedex.velocity.listener;

import com.valdedex.core.manager.CoreVpnChecker;
import com.valdedex.core.model.PlayerData;
import com.valdedex.core.util.CoreLoggerUtil;
import com.valdedex.velocity.ValdeDexVelocity;
import com.valdedex.velocity.manager.VelocityAuthManager;
import com.valdedex.velocity.manager.VelocityMessagingManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

public class VelocityLoginListener {

    private final ValdeDexVelocity plugin;
    private final ProxyServer proxy;
    private final VelocityAuthManager authManager;
    private final VelocityMessagingManager messaging;
    private final CoreVpnChecker vpnChecker;
    private final CoreLoggerUtil logger;

    /**
     * Written asynchronously in onLogin and read in onPostLogin; a missing entry makes the player
     * count as unregistered.
     */
    private final Map<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();
    /**
     * Repeating reminder per waiting player, kept so cancelReminder can stop it.
     */
    private final Map<UUID, ScheduledTask> reminderTasks = new ConcurrentHashMap<>();
    /**
     * One-shot kick tasks per waiting player, cancelled together with the reminder.
     */
    private final Map<UUID, ScheduledTask> authTimerTasks = new ConcurrentHashMap<>();

    public VelocityLoginListener(ValdeDexVelocity plugin, ProxyServer proxy,
            VelocityAuthManager authManager,
            VelocityMessagingManager messaging,
            CoreVpnChecker vpnChecker,
            CoreLoggerUtil logger) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.authManager = authManager;
        this.messaging = messaging;
        this.vpnChecker = vpnChecker;
        this.logger = logger;
    }

    @Subscribe(order = PostOrder.FIRST)
    public EventTask onPreLogin(PreLoginEvent event) {
        // Connections already denied by an earlier handler are left alone; returning null tells
        // Velocity no asynchronous work follows.
        if (!event.getResult().isAllowed())
            return null;

        String ip = event.getConnection().getRemoteAddress().getAddress().getHostAddress();

        // The VPN check runs first, so a banned address behind a VPN gets the VPN message instead
        // of the ban time.
        if (vpnChecker.isVpn(ip)) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                    color(plugin.getVelocityConfig().getString("vpn-check.kick-message",
                            "&cVPN/Proxy connections are not allowed!"))));
            return null;
        }

        if (plugin.getRateLimiter().isIPBanned(ip)) {
            long remaining = plugin.getRateLimiter().getIPBanTimeRemaining(ip);
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(color(
                    "&cYour IP is temporarily banned! Try again in &e" + remaining + " &cseconds.")));
            return null;
        }
        return null;
    }

    @Subscribe(order = PostOrder.FIRST)
    public EventTask onLogin(LoginEvent event) {
        if (!event.getResult().isAllowed())
            return null;

        UUID uuid = event.getPlayer().getUniqueId();
        // Velocity waits for this task before the login goes on, so the cache is filled before
        // onPostLogin reads it; the blocking get() holds only the async task's thread.
        return EventTask.async(() -> {
            try {
                PlayerData data = plugin.getDb().getPlayerData(uuid).get();
                if (data != null) {
                    playerDataCache.put(uuid, data);
                    // After a restart only the stored row still knows the TOTP secret and the codes.
                    plugin.getTotpManager().loadFromDatabase(uuid, data.getTotpSecret(), data.getRecoveryCodes());
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Null when no row exists or when loading it failed.
        PlayerData data = playerDataCache.get(uuid);

        // 1. Premium Auto-Login (FIRST)
        if (plugin.getVelocityConfig().getBoolean("premium.enabled", true) && authManager.isPremiumUUID(uuid)) {
            // Each auto-login branch returns before any timer is scheduled, so these players have
            // no reminder or kick task to cancel.
            authManager.setAuthenticated(uuid);
            logger.log("PREMIUM AUTO-LOGIN: " + player.getUsername());
            return;
        }

        // 2. Bedrock Auto-Login (offline-mode Java clients get name-based v3 UUIDs and are excluded)
        if (plugin.getVelocityConfig().getBoolean("bedrock.auto-login", true) && player.getUsername().startsWith(".")
                && uuid.version() != 3) {
            authManager.setAuthenticated(uuid);
            logger.log("BEDROCK AUTO-LOGIN: " + player.getUsername());
            return;
        }

        // 3. IP Auto-Login (Velocity-side)
        boolean autoLoginEnabled = plugin.getVelocityConfig().getBoolean("auto-login.enabled", true);
        long autoLoginExpiry = plugin.getVelocityConfig().getLong("auto-login.expiry-seconds", 86400);
        // Needs a cached row; with the default expiry of 86400, a last login more than one day old
        // falls through to manual login.
        if (data != null && authManager.verifyAutoLogin(player, data, autoLoginEnabled, autoLoginExpiry)) {
            authManager.setAuthenticated(uuid);
            logger.log("AUTO-LOGIN: " + player.getUsername());
            return;
        }

        // Picks login or register wording for the titles and chat reminder below.
        boolean registered = data != null;

        // Auth Timer (Kick if not logged in after X seconds)
        int authTimeout = plugin.getVelocityConfig().getInt("auth-time", 60);
        // A timeout of zero or less schedules no kick at all.
        if (authTimeout > 0) {
            ScheduledTask kickTask = proxy.getScheduler().buildTask(plugin, () -> {
                // Checked again when the task fires, because the player may have logged in or left
                // in the meantime.
                if (player.isActive() && !authManager.isAuthenticated(uuid)) {
                    String kickMsg = plugin.getMessage("times-up").replace("%time%", String.valueOf(authTimeout));
                    player.disconnect(color(kickMsg));
                }
            }).delay(authTimeout, TimeUnit.SECONDS).schedule();
            authTimerTasks.put(uuid, kickTask);
        }

        // Reminder loop
        int intervalSeconds = plugin.getTitleConfigInt(registered ? "login.interval" : "register.interval", 3);
        String titleText = plugin.getTitleConfig(registered ? "login.title" : "register.title",
                registered ? "&c&lLOGIN REQUIRED" : "&c&lREGISTER");
        String subtitleText = plugin.getTitleConfig(registered ? "login.subtitle" : "register.subtitle",
                registered ? "&eUse /login <password>" : "&eUse /register <password> <password>");
        // Fade and stay values are ticks, each turned into 50 ms below, so the default stay of 70
        // shows the title for 3500 ms.
        int fadeIn = plugin.getTitleConfigInt(registered ? "login.fadeIn" : "register.fadeIn", 10);
        int stay = plugin.getTitleConfigInt(registered ? "login.stay" : "register.stay", 70);
        int fadeOut = plugin.getTitleConfigInt(registered ? "login.fadeOut" : "register.fadeOut", 10);

        String chatReminder = plugin.getMessage(registered ? "must-login" : "must-register");

        // The first reminder comes 500 ms after join and then every intervalSeconds (default 3);
        // the task keeps repeating after login, only skipping the send, until cancelReminder stops
        // it.
        ScheduledTask task = proxy.getScheduler().buildTask(plugin, () -> {
            if (player.isActive() && !authManager.isAuthenticated(uuid)) {
                player.sendMessage(color(chatReminder));
                player.showTitle(Title.title(
                        color(titleText),
                        color(subtitleText),
                        Title.Times.times(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L),
                                Duration.ofMillis(fadeOut * 50L))));
            }
        }).delay(500, TimeUnit.MILLISECONDS)
                .repeat(intervalSeconds, TimeUnit.SECONDS)
                .schedule();

        // Stored so that disconnect or a later cancelReminder call can stop the loop.
        reminderTasks.put(uuid, task);
    }

    @Subscribe
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        Player player = event.getPlayer();
        // The first server is chosen from the auth state at that moment: main server if
        // authenticated, limbo otherwise.
        if (authManager.isAuthenticated(player.getUniqueId())) {
            sendToMain(event);
        } else {
            sendToLimbo(event);
        }
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();

        // Authenticated players may connect anywhere.
        if (authManager.isAuthenticated(player.getUniqueId()))
            return;

        // If not authenticated, only allow connection to limbo
        String limboServer = plugin.getVelocityConfig().getString("limbo-server", "limbo");
        // A result with no target server maps to an empty name for the comparison below.
        String target = event.getResult().getServer().map(s -> s.getServerInfo().getName()).orElse("");

        if (!target.equals(limboServer)) {
            // Denying leaves the unauthenticated player where they are.
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
        }
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String limboServer = plugin.getVelocityConfig().getString("limbo-server", "limbo");
        String connectedServer = event.getServer().getServerInfo().getName();

        // Limbo connections and unauthenticated players get no state message.
        if (connectedServer.equals(limboServer))
            return;

        if (!authManager.isAuthenticated(player.getUniqueId()))
            return;

        // Send auth state to backend via plugin message after a configurable delay
        long delay = plugin.getVelocityConfig().getLong("post-auth-message-delay", 1000);

        // Sent after a delay (default 1000 ms); the task checks again that the player is still
        // connected before sending.
        proxy.getScheduler()
                .buildTask(plugin, () -> {
                    if (!player.isActive())
                        return;
                    messaging.sendAuthState(player);
                })
                .delay(delay, TimeUnit.MILLISECONDS)
                .schedule();
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // The address is needed to reset the rate limiter's duplicate-join record for this player
        // and IP.
        String ip = player.getRemoteAddress().getAddress().getHostAddress();

        // Stops both timers, then drops the cached row and the session flags.
        cancelReminder(player.getUniqueId());
        playerDataCache.remove(player.getUniqueId());
        authManager.removeAuthenticated(player.getUniqueId());
        plugin.getRateLimiter().resetDuplicateJoin(player.getUniqueId(), ip);

        logger.log("DISCONNECT: " + player.getUsername() + " (" + player.getUniqueId() + ")");
    }

    public void cancelReminder(UUID uuid) {
        // Each task is removed before it is cancelled, so a repeated call finds nothing and does
        // nothing.
        ScheduledTask task = reminderTasks.remove(uuid);
        if (task != null)
            task.cancel();

        ScheduledTask kickTask = authTimerTasks.remove(uuid);
        if (kickTask != null)
            kickTask.cancel();
    }

    private void sendToMain(PlayerChooseInitialServerEvent event) {
        String mainServer = plugin.getVelocityConfig().getString("main-server", "lobby");
        // If the main server is not registered, the event keeps its initial server unchanged.
        proxy.getServer(mainServer).ifPresent(event::setInitialServer);
    }

    public void sendToMain(Player player) {
        String mainServer = plugin.getVelocityConfig().getString("main-server", "lobby");
        // The connection request is sent without waiting for its outcome; an unknown main server
        // means nothing happens.
        proxy.getServer(mainServer).ifPresent(server -> player.createConnectionRequest(server).fireAndForget());
    }

    private void sendToLimbo(PlayerChooseInitialServerEvent event) {
        String limboServer = plugin.getVelocityConfig().getString("limbo-server", "limbo");
        // Without a registered limbo server the player cannot be held, so they are disconnected
        // and a warning is logged.
        proxy.getServer(limboServer).ifPresentOrElse(
                event::setInitialServer,
                () -> {
                    event.getPlayer().disconnect(color("&cThe limbo server is offline. Please contact an administrator."));
                    plugin.getLogger().warn("Limbo server '" + limboServer + "' not found in Velocity config!");
                });
    }

    private Component color(String message) {
        // Turns ampersand colour codes into formatting, e.g. "&c" starts red text.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }
}
