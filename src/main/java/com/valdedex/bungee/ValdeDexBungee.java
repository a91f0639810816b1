/*
 * Starts the BungeeCord side of the authentication system. onEnable loads two YAML files from the
 * data folder, opens the database, builds the rate limiter, TOTP, VPN and auth managers from
 * config values, registers the messaging channel, login listener and commands, and schedules
 * rate-limit cleanup. Each step uses fields set by the one before, so the order matters. Settings
 * are read through the nested BungeeConfigWrapper, which walks dotted paths through SnakeYAML maps
 * and falls back to defaults. handleTOTPCommand turns two-factor on or off, or checks a pending
 * login's code, completes the login and sends the player to the main server.
 */
package com.valdedex.bungee;

import com.valdedex.bungee.listener.BungeeCommandListener;
import com.valdedex.bungee.listener.BungeeLoginListener;
import com.valdedex.bungee.manager.BungeeAuthManager;
import com.valdedex.bungee.manager.BungeeMessagingManager;
import com.valdedex.core.manager.CoreDatabaseManager;
import com.valdedex.core.manager.CoreRateLimiter;
import com.valdedex.core.manager.CoreTOTPManager;
import com.valdedex.core.manager.CoreVpnChecker;
import com.valdedex.core.util.CoreLoggerUtil;
import com.valdedex.core.util.HashUtil;
import org.bstats.bungeecord.Metrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import org.yaml.snakeyaml.Yaml;

public class ValdeDexBungee extends Plugin {

    private CoreDatabaseManager db;
    private CoreRateLimiter rateLimiter;
    private CoreTOTPManager totpManager;
    private CoreVpnChecker vpnChecker;
    private CoreLoggerUtil securityLogger;
    private BungeeAuthManager authManager;
    private BungeeMessagingManager messaging;
    private BungeeConfigWrapper cfg;
    /**
     * Raw top-level map of bungee-messages.yml; getMessage expects a prefix string and a nested
     * messages map inside it.
     */
    private Map<String, Object> messagesMap;

    @Override
    public void onEnable() {
        // Any exception aborts the remaining steps but is caught here, so the plugin stays loaded
        // with later fields null, and the proxy stops. onDisable null-checks those fields for this
        // reason.
        try {
            // Created first so loadYaml has a directory to copy bundled files into.
            getDataFolder().mkdirs();
            loadConfigs();
            // Reads database settings from cfg, so loadConfigs must already have run; initManagers
            // then needs db for BungeeAuthManager.
            initDatabase();
            initManagers();
            registerListeners();
            // Comes after initManagers because it is handed authManager, which is null before
            // then.
            new BungeeCommandListener(this, authManager).registerCommands();

            // First run after five minutes, then every five minutes. The method reference is bound
            // to the rate limiter that exists now.
            getProxy().getScheduler().schedule(this, rateLimiter::cleanupExpired, 5, 5, TimeUnit.MINUTES);

            // bStats — ID 31841
            if (cfg.getBoolean("bstats.enabled", true)) {
                new Metrics(this, 31841);
            }

            getLogger().info("ValdeDex v1.0.6 enabled on BungeeCord!");
        } catch (Exception e) {
            getLogger().severe("Failed to enable ValdeDex!");
            e.printStackTrace();
            // Without the plug-in no player would have to log in.
            getProxy().stop();
        }
    }

    @Override
    public void onDisable() {
        if (db != null) db.close();
        if (securityLogger != null) securityLogger.shutdown();
        // Static and unconditional, independent of how far onEnable got.
        HashUtil.shutdown();
        getLogger().info("ValdeDex disabled.");
    }

    private void loadConfigs() throws IOException {
        cfg = new BungeeConfigWrapper(loadYaml("bungee-config.yml"));
        // Both files go through loadYaml, so a missing one is first copied from the bundled
        // resource.
        messagesMap = loadYaml("bungee-messages.yml");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadYaml(String filename) throws IOException {
        File file = new File(getDataFolder(), filename);
        if (!file.exists()) {
            try (InputStream resource = getResourceAsStream(filename)) {
                // With no bundled resource and no file, nothing is copied and the FileInputStream
                // below throws FileNotFoundException, which reaches onEnable's catch.
                if (resource != null) {
                    Files.copy(resource, file.toPath());
                }
            }
        }
        try (InputStream in = new FileInputStream(file)) {
            // SnakeYAML returns null for an empty document, so an empty file yields a null map
            // here.
            return (Map<String, Object>) new Yaml().load(in);
        }
    }

    private void initDatabase() {
        // The MySQL settings are read and passed whatever database.type says; the default type is
        // SQLITE.
        db = new CoreDatabaseManager(
                cfg.getString("database.type", "SQLITE"),
                getDataFolder(),
                cfg.getString("database.mysql.host", "localhost"),
                cfg.getInt("database.mysql.port", 3306),
                cfg.getString("database.mysql.database", "valdedex"),
                cfg.getString("database.mysql.username", "root"),
                cfg.getString("database.mysql.password", ""),
                cfg.getInt("database.mysql.pool-size", 10)
        );
    }

    private void initManagers() {
        securityLogger = new CoreLoggerUtil(getDataFolder());
        // Arguments are positional, so their order must match the CoreRateLimiter constructor;
        // each falls back to the default shown when its key is missing or not a number.
        rateLimiter = new CoreRateLimiter(
                cfg.getInt("security.brute-force.max-attempts", 5),
                cfg.getLong("security.brute-force.lock-duration", 300),
                cfg.getInt("security.brute-force.ip-max-attempts", 10),
                cfg.getLong("security.brute-force.ip-ban-duration", 600),
                cfg.getInt("security.duplicate-login.max-attempts", 3)
        );
        totpManager = new CoreTOTPManager(
                cfg.getInt("totp.recovery-codes-amount", 16),
                cfg.getString("totp.totp-issuer", "ValdeDex"),
                cfg.getString("totp.qr-generator-url", "https://api.qrserver.com/v1/create-qr-code/?data={data}&size=200x200")
        );
        vpnChecker = new CoreVpnChecker(
                cfg.getBoolean("vpn-check.enabled", false),
                cfg.getBoolean("vpn-check.block-hosting", false),
                cfg.getInt("vpn-check.check-timeout", 3000),
                cfg.getStringList("vpn-check.whitelist")
        );
        // Password length bounds default to 6 and 32 when the main section lacks them.
        authManager = new BungeeAuthManager(db, rateLimiter, totpManager,
                cfg.getInt("main.min-password-length", 6),
                cfg.getInt("main.max-password-length", 32)
        );
        messaging = new BungeeMessagingManager(this, cfg.getString("access-token", "CHANGE_ME"));
        // Registered right after construction, before any listener that uses messaging is added.
        messaging.registerChannel();
    }

    private void registerListeners() {
        // The listener gets the auth, messaging and security-logger objects directly, so
        // initManagers must run first.
        getProxy().getPluginManager().registerListener(this,
                new BungeeLoginListener(this, authManager, messaging, securityLogger));
    }

    // --------------------------------------------------------
    // TOTP HANDLER
    // --------------------------------------------------------

    public void handleTOTPCommand(ProxiedPlayer player, String[] args) {
        // Reads args[0] unguarded, so callers must pass at least one argument.
        UUID uuid = player.getUniqueId();
        String action = args[0].toLowerCase();

        // Checked before every branch, so with TOTP off even a code for a pending login is
        // refused.
        if (!cfg.getBoolean("totp.enabled", true)) {
            player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-disabled-server"))));
            return;
        }

        // action was lowercased, so ENABLE or Disable take these branches too.
        if (action.equals("enable")) {
            if (totpManager.hasTOTP(uuid)) {
                player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-already-enabled"))));
                return;
            }
            String secret = totpManager.generateSecret();
            Set<String> codes = totpManager.generateRecoveryCodes();
            // Stored in memory first, then persisted; the recovery codes are saved as one
            // comma-joined string, for example codes a and b become "a,b".
            totpManager.enableTOTP(uuid, secret, codes);
            db.enableTOTP(uuid, secret, String.join(",", codes));
            player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-enable-success"))));
            player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-qr")) + " " + totpManager.getQRUrl(player.getName(), secret)));
            // The raw secret is shown in chat in place of %token% so it can be typed into an
            // authenticator by hand.
            player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-token").replace("%token%", secret))));
            player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-recovery").replace("%codes%", String.join(", ", codes)))));

        } else if (action.equals("disable")) {
            // A player without TOTP gets the usage message rather than a distinct error.
            if (!totpManager.hasTOTP(uuid)) {
                player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-usage"))));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-usage"))));
                return;
            }
            // Only the second argument is checked; a missing one was already answered with usage
            // above.
            if (totpManager.verifyTOTP(uuid, args[1])) {
                totpManager.disableTOTP(uuid);
                db.disableTOTP(uuid);
                player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-disable-success"))));
            } else {
                player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-wrong"))));
            }

        } else {
            // /totp <code> — verify during login
            if (authManager.isPendingTOTP(uuid)) {
                // Only reached while authManager reports a pending second factor; otherwise a bare
                // code gets no reply at all.
                if (totpManager.verifyTOTP(uuid, args[0])) {
                    // Pending state is cleared before completeLogin so the player is no longer
                    // treated as waiting for a code.
                    totpManager.setPendingTOTP(uuid, false);
                    // The login is recorded against the player's IP as a plain host-address
                    // string.
                    authManager.completeLogin(uuid, player.getAddress().getAddress().getHostAddress());
                    // A used recovery code stays used.
                    db.enableTOTP(uuid, totpManager.getSecret(uuid), totpManager.getRecoveryCodesString(uuid));
                    player.sendMessage(TextComponent.fromLegacyText(color(getMessage("login-success"))));
                    // If the configured main server name is unknown, getServerInfo returns null
                    // and the player stays where they are.
                    ServerInfo server = getProxy().getServerInfo(cfg.getString("main-server", "lobby"));
                    if (server != null) player.connect(server);
                } else {
                    // A wrong code counts as a failed login, so guessing ends in the same lock.
                    rateLimiter.recordFailedAttempt(uuid, player.getAddress().getAddress().getHostAddress());
                    // Once the limiter reports a lock the player is disconnected; earlier failures
                    // only get the wrong-code message.
                    if (rateLimiter.isLocked(uuid)) player.disconnect(TextComponent.fromLegacyText(color(getMessage("too-many-attempts"))));
                    else player.sendMessage(TextComponent.fromLegacyText(color(getMessage("totp-wrong"))));
                }
            }
        }
    }

    // --------------------------------------------------------
    // UTIL
    // --------------------------------------------------------

    @SuppressWarnings("unchecked")
    public String getMessage(String key) {
        // Prepended only to messages that are found; the cast expects prefix to be a string.
        String prefix = (String) messagesMap.getOrDefault("prefix", "");
        Object msgs = messagesMap.get("messages");
        if (msgs instanceof Map) {
            Object val = ((Map<String, Object>) msgs).get(key);
            if (val != null) return prefix + val.toString();
        }
        // A missing key comes back as the key itself with no prefix, so absent text shows its key
        // name in chat.
        return key;
    }

    private String color(String msg) {
        // Turns & codes into Minecraft's § codes, so "&aDone" shows as green "Done".
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    // Accessors
    public CoreDatabaseManager getDb() { return db; }
    public CoreRateLimiter getRateLimiter() { return rateLimiter; }
    public CoreVpnChecker getVpnChecker() { return vpnChecker; }
    public CoreTOTPManager getTotpManager() { return totpManager; }
    public CoreLoggerUtil getSecurityLogger() { return securityLogger; }
    public BungeeMessagingManager getMessaging() { return messaging; }
    public BungeeConfigWrapper getCfg() { return cfg; }

    // --------------------------------------------------------
    // CONFIG WRAPPER - reads nested YAML maps
    // --------------------------------------------------------
    public static class BungeeConfigWrapper {
        /**
         * The map returned by loadYaml, whose nested sections are themselves maps.
         */
        private final Map<String, Object> map;

        public BungeeConfigWrapper(Map<String, Object> map) {
            this.map = map;
        }

        public String getString(String path, String def) {
            Object v = resolve(path);
            // Any value is turned into a string, so a YAML number 3306 becomes "3306".
            return v != null ? v.toString() : def;
        }
        public int getInt(String path, int def) {
            Object v = resolve(path);
            // Only numeric YAML values count; a quoted "3306" is a string and falls back to the
            // default.
            return v instanceof Number ? ((Number) v).intValue() : def;
        }
        public long getLong(String path, long def) {
            Object v = resolve(path);
            return v instanceof Number ? ((Number) v).longValue() : def;
        }
        public boolean getBoolean(String path, boolean def) {
            Object v = resolve(path);
            // Only a real YAML boolean counts; a quoted "true" falls back to the default.
            return v instanceof Boolean ? (Boolean) v : def;
        }
        @SuppressWarnings("unchecked")
        public List<String> getStringList(String path) {
            Object v = resolve(path);
            // The cast is unchecked, so list elements are not verified to be strings; an absent or
            // non-list value gives an empty list.
            return v instanceof List ? (List<String>) v : Collections.emptyList();
        }

        @SuppressWarnings("unchecked")
        private Object resolve(String path) {
            // For example, "database.mysql.port" splits into database, mysql and port; the loop
            // walks database then mysql, and port is read from the last map.
            String[] parts = path.split("\\.");
            Map<String, Object> current = map;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = current.get(parts[i]);
                // Any missing or non-map step along the way gives null, which each getter turns
                // into its default.
                if (!(next instanceof Map)) return null;
                current = (Map<String, Object>) next;
            }
            // A path with no dot skips the loop and reads the top-level map directly.
            return current.get(parts[parts.length - 1]);
        }
    }
}
