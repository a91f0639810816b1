package com.valdedex.listener;

import com.valdedex.ValdeDex;
import com.valdedex.manager.CaptchaManager;
import com.valdedex.model.LimboPlayer;
import com.valdedex.util.ColorUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Holds every player who joins until they are authenticated: a snapshot of where and how they
 * joined is kept, they wait at the login area (or the limbo world) and cannot move, chat, run other
 * commands, interact or take damage. returnToSavedLocation gives it all back.
 */
public class PlayerListener implements Listener {

    /** Commands a held player may still run; none while a captcha is pending. */
    private static final Set<String> AUTH_COMMANDS = Set.of("login", "register", "totp");

    private final ValdeDex plugin;
    private final Map<UUID, LimboPlayer> limboPlayers = new ConcurrentHashMap<>();
    /** Players who still have to type the captcha code in chat. */
    private final Set<UUID> captchaHeld = ConcurrentHashMap.newKeySet();
    private Location spawnLocation;
    private Location loginLocation;

    public PlayerListener(ValdeDex plugin) {
        this.plugin = plugin;
        loadSpawnLocation();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getDatabaseManager().getPlayerData(uuid).thenAccept(data -> {
            if (data != null) plugin.getTOTPManager().loadFromDatabase(uuid, data.getTotpSecret(), data.getRecoveryCodes());
        });

        if (plugin.getPremiumManager().shouldAutoLogin(player)) {
            plugin.getSessionManager().createSession(player);
            player.sendMessage(msg("messages.premium-auto-login"));
            return;
        }
        plugin.getPremiumManager().shouldBlockAsPremiumImpersonation(player).thenAccept(block -> {
            if (block) plugin.getServer().getScheduler().runTask(plugin, () ->
                player.kickPlayer(msg("messages.premium-name-protection")));
        });
        if (plugin.getSessionManager().validateSession(player)) {
            player.sendMessage(msg("messages.session-resumed"));
            plugin.getAuthManager().completeAuthentication(player);
            return;
        }
        holdPlayer(player);
    }

    /**
     * Takes the snapshot, moves the player to the login area and, once the database has answered,
     * gives them the captcha or the login / register prompts. Also used after /logout and
     * /unregister.
     */
    public void holdPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        plugin.getSessionManager().addUnauthenticated(uuid);
        limboPlayers.putIfAbsent(uuid, new LimboPlayer(player.getLocation(), player.getGameMode(),
            player.getAllowFlight(), player.isOp()));
        player.setOp(false);
        player.setGameMode(GameMode.ADVENTURE);
        // The limbo world may have no ground; flying keeps the player where they are put.
        player.setAllowFlight(true);
        player.setFlying(true);
        Location limbo = getLimboLocation();
        if (limbo != null) player.teleport(limbo);

        plugin.getAuthManager().isRegistered(uuid).thenAccept(registered ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || plugin.getAuthManager().isAuthenticated(player)) return;
                CaptchaManager captcha = plugin.getCaptchaManager();
                captcha.needsCaptcha(uuid, registered, needed -> {
                    if (!needed) {
                        prompt(player, registered);
                        return;
                    }
                    captchaHeld.add(uuid);
                    captcha.giveCaptcha(player, registered);
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        if (player.isOnline() && captchaHeld.contains(uuid))
                            player.kickPlayer(msg("messages.captcha-expired"));
                    }, captcha.expirySeconds() * 20L);
                });
            })
        );
    }

    private void prompt(Player player, boolean registered) {
        player.sendMessage(msg(registered ? "messages.login-prompt" : "messages.register-prompt"));
        plugin.getTitleManager().startAuthenticationReminder(player, registered);
        plugin.getBossBarManager().showBossBar(player);
        plugin.getLoginGUI().openFor(player, registered);
    }

    private boolean isHeld(Player player) {
        UUID uuid = player.getUniqueId();
        return plugin.getSessionManager().isUnauthenticated(uuid)
            || plugin.getTOTPManager().isPendingTOTP(uuid)
            || captchaHeld.contains(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (captchaHeld.contains(uuid)) {
            event.setCancelled(true);
            // Read before verify, which clears it.
            boolean registered = plugin.getCaptchaManager().isRegistered(uuid);
            if (plugin.getCaptchaManager().verify(uuid, event.getMessage(), registered)) {
                captchaHeld.remove(uuid);
                player.sendMessage(msg("messages.captcha-success"));
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) prompt(player, registered);
                });
            } else {
                player.sendMessage(msg("messages.captcha-wrong"));
            }
            return;
        }
        if (isHeld(player)) {
            event.setCancelled(true);
            player.sendMessage(msg("messages.must-login"));
        } else {
            plugin.getSessionManager().updateActivity(uuid);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!isHeld(player)) {
            plugin.getSessionManager().updateActivity(player.getUniqueId());
            return;
        }
        boolean captcha = captchaHeld.contains(player.getUniqueId());
        String label = event.getMessage().substring(1).split(" ")[0].toLowerCase();
        if (!captcha && AUTH_COMMANDS.contains(label)) return;
        event.setCancelled(true);
        player.sendMessage(msg(captcha ? "messages.captcha-required" : "messages.must-login"));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) return;
        if (isHeld(event.getPlayer())) event.setCancelled(true);
        else plugin.getSessionManager().updateActivity(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        if (isHeld(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player && isHeld((Player) event.getEntity())) event.setCancelled(true);
    }

    /**
     * Clears every per-player state but the session, which stays for a rejoin from the same IP.
     * A session still owing its TOTP code is dropped, so a rejoin cannot skip the code.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (plugin.getTOTPManager().isPendingTOTP(uuid)) {
            plugin.getTOTPManager().setPendingTOTP(uuid, false);
            plugin.getSessionManager().invalidateSession(uuid);
        }
        // The session timeout counts from the moment the player left.
        plugin.getSessionManager().updateActivity(uuid);
        // A held player leaves as they came, so the server saves them where they joined.
        LimboPlayer limbo = limboPlayers.remove(uuid);
        if (limbo != null) restore(player, limbo, limbo.getJoinLocation());
        captchaHeld.remove(uuid);
        plugin.getCaptchaManager().cleanupSession(uuid);
        plugin.getPremiumManager().cleanup(uuid);
        plugin.getLoginGUI().cleanup(uuid);
        plugin.getTitleManager().stopTitle(player);
        plugin.getBossBarManager().removeBossBar(player);
    }

    /**
     * Gives back what the hold took. A login returns the player to where they joined, or to the set
     * spawn when spawn.teleport-on-join is on; a new registration goes to the set spawn if any.
     */
    public void returnToSavedLocation(Player player, boolean isLogin) {
        // A player who still owes the TOTP code stays held; TOTPCommand calls this again.
        if (plugin.getTOTPManager().isPendingTOTP(player.getUniqueId())) return;
        LimboPlayer limbo = limboPlayers.remove(player.getUniqueId());
        if (limbo == null) return;
        boolean toSpawn = spawnLocation != null
            && (!isLogin || plugin.getConfig().getBoolean("spawn.teleport-on-join", false));
        restore(player, limbo, toSpawn ? spawnLocation : limbo.getJoinLocation());
    }

    private void restore(Player player, LimboPlayer limbo, Location target) {
        player.teleport(target);
        player.setGameMode(limbo.getGameMode());
        player.setAllowFlight(limbo.isAllowFlight());
        player.setOp(limbo.isOp());
    }

    /**
     * The login area when one is set, otherwise the limbo world's spawn (the world is loaded or
     * created on first use), or null when limbo is off and the player stays where they joined.
     */
    public Location getLimboLocation() {
        if (loginLocation != null) return loginLocation;
        if (!plugin.getConfig().getBoolean("limbo.enabled", true)) return null;
        String name = plugin.getConfig().getString("limbo.world", "valdedex_limbo");
        World world = Bukkit.getWorld(name);
        if (world == null) world = Bukkit.createWorld(new WorldCreator(name));
        return world.getSpawnLocation();
    }

    public void setSpawnLocation(Location location) {
        spawnLocation = location;
        saveLocation("spawn.location", location);
    }

    public void setLoginLocation(Location location) {
        loginLocation = location;
        saveLocation("spawn.login-area", location);
    }

    /** Rereads both locations from config.yml; one whose world is not loaded reads as unset. */
    public void loadSpawnLocation() {
        spawnLocation = readLocation("spawn.location");
        loginLocation = readLocation("spawn.login-area");
    }

    private void saveLocation(String path, Location location) {
        plugin.getConfig().set(path + ".world", location.getWorld().getName());
        plugin.getConfig().set(path + ".x", location.getX());
        plugin.getConfig().set(path + ".y", location.getY());
        plugin.getConfig().set(path + ".z", location.getZ());
        plugin.getConfig().set(path + ".yaw", location.getYaw());
        plugin.getConfig().set(path + ".pitch", location.getPitch());
        plugin.saveConfig();
    }

    private Location readLocation(String path) {
        World world = Bukkit.getWorld(plugin.getConfig().getString(path + ".world", ""));
        if (world == null) return null;
        return new Location(world, plugin.getConfig().getDouble(path + ".x"), plugin.getConfig().getDouble(path + ".y"),
            plugin.getConfig().getDouble(path + ".z"), (float) plugin.getConfig().getDouble(path + ".yaw"),
            (float) plugin.getConfig().getDouble(path + ".pitch"));
    }

    private String msg(String key) {
        String prefix = plugin.getMessagesConfig().getString("prefix", "");
        return ColorUtil.colorize(prefix + plugin.getMessagesConfig().getString(key, key));
    }
}
