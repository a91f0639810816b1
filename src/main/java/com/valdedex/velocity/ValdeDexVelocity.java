/*
 * Starts the authentication plug-in on a Velocity proxy. On proxy start it loads two YAML files,
 * opens the database, builds the rate limiter, TOTP, VPN and auth managers and the messaging
 * channel, then registers listeners and commands in that order, because the command listener needs
 * the login listener. Any startup failure shuts the proxy down. It also handles the TOTP command
 * and serves config values, messages and managers to other classes.
 */
package com.valdedex.velocity;

import com.google.inject.Inject;
import com.valdedex.core.manager.CoreDatabaseManager;
import com.valdedex.core.manager.CoreRateLimiter;
import com.valdedex.core.manager.CoreTOTPManager;
import com.valdedex.core.manager.CoreVpnChecker;
import com.valdedex.core.util.CoreLoggerUtil;
import com.valdedex.core.util.HashUtil;
import org.bstats.velocity.Metrics;
import com.valdedex.velocity.listener.VelocityCommandListener;
import com.valdedex.velocity.listener.VelocityLoginListener;
import com.valdedex.velocity.manager.VelocityAuthManager;
import com.valdedex.velocity.manager.VelocityMessagingManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * ValdeDex Velocity entry point (v1.0.6).
 */
@Plugin(id = "valdedex", name = "ValdeDex", version = "1.0.6", description = "Secure authentication plugin", authors = "example-author")
public class ValdeDexVelocity {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final Metrics.Factory metricsFactory;

    /**
     * These stay null until onProxyInitialize builds them, and the getters return whatever is set
     * at call time.
     */
    private CoreDatabaseManager db;
    private CoreRateLimiter rateLimiter;
    private CoreTOTPManager totpManager;
    private CoreVpnChecker vpnChecker;
    private CoreLoggerUtil securityLogger;
    private VelocityAuthManager authManager;
    private VelocityMessagingManager messaging;

    /**
     * Raw SnakeYAML trees, in which nested sections appear as nested maps.
     */
    private Map<String, Object> velocityConfig;
    private Map<String, Object> messages;

    private VelocityLoginListener loginListener;

    /**
     * Velocity injects the proxy, logger, data directory and bStats factory; nothing else is set
     * up until the proxy fires its initialize event.
     */
    @Inject
    public ValdeDexVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory, Metrics.Factory metricsFactory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        try {
            // Configs are read before the database and managers are built, because every later
            // step takes its settings from velocityConfig.
            Files.createDirectories(dataDirectory);
            loadConfigs();
            initDatabase();
            initManagers();
            registerListeners();
            registerCommands();

            // Metrics are sent unless bstats.enabled is false; a missing key counts as enabled.
            if (getVelocityConfig().getBoolean("bstats.enabled", true)) {
                metricsFactory.make(this, 31840);
            }

            logger.info("ValdeDex v1.0.6 enabled on Velocity!");
        } catch (Exception e) {
            // The plugin stays loaded, with fields not yet built left null.
            logger.error("Failed to enable ValdeDex!", e);
            // Without the plug-in no player would have to log in, so the proxy stops.
            proxy.shutdown();
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (db != null) db.close();
        if (securityLogger != null) securityLogger.shutdown();
        HashUtil.shutdown();
        logger.info("ValdeDex disabled.");
    }

    private void loadConfigs() throws IOException {
        velocityConfig = loadYaml("velocity-config.yml");
        messages = loadYaml("velocity-messages.yml");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadYaml(String filename) throws IOException {
        Path file = dataDirectory.resolve(filename);
        // On first run the bundled default with the same name is copied out of the jar. If no such
        // resource exists, the read below throws and startup fails.
        if (!Files.exists(file)) {
            try (InputStream resource = getClass().getResourceAsStream("/" + filename)) {
                if (resource != null) Files.copy(resource, file);
            }
        }
        try (InputStream in = Files.newInputStream(file)) {
            return new Yaml().load(in);
        }
    }

    private void initDatabase() {
        // All settings are read and passed whatever the type; with no config values SQLite is
        // chosen and the MySQL defaults point at localhost:3306.
        String type = getVelocityConfig().getString("database.type", "SQLITE");
        String host = getVelocityConfig().getString("database.mysql.host", "localhost");
        int port = getVelocityConfig().getInt("database.mysql.port", 3306);
        String database = getVelocityConfig().getString("database.mysql.database", "valdedex");
        String username = getVelocityConfig().getString("database.mysql.username", "root");
        String password = getVelocityConfig().getString("database.mysql.password", "");
        int poolSize = getVelocityConfig().getInt("database.mysql.pool-size", 10);

        db = new CoreDatabaseManager(type, dataDirectory.toFile(), host, port, database, username, password, poolSize);
    }

    private void initManagers() {
        securityLogger = new CoreLoggerUtil(dataDirectory.toFile());
        // Defaults are 5 failed tries per account with a lock of 300, 10 per IP with a ban of 600,
        // and 3 duplicate-login attempts.
        rateLimiter = new CoreRateLimiter(
                getVelocityConfig().getInt("security.brute-force.max-attempts", 5),
                getVelocityConfig().getLong("security.brute-force.lock-duration", 300),
                getVelocityConfig().getInt("security.brute-force.ip-max-attempts", 10),
                getVelocityConfig().getLong("security.brute-force.ip-ban-duration", 600),
                getVelocityConfig().getInt("security.duplicate-login.max-attempts", 3)
        );
        // The TOTP manager receives the recovery-code count (default 16), the issuer name and the
        // QR URL template with its {data} placeholder left as written.
        totpManager = new CoreTOTPManager(
                getVelocityConfig().getInt("totp.recovery-codes-amount", 16),
                getVelocityConfig().getString("totp.totp-issuer", "ValdeDex"),
                getVelocityConfig().getString("totp.qr-generator-url", "https://api.qrserver.com/v1/create-qr-code/?data={data}&size=200x200")
        );
        // VPN checking is off by default, the timeout defaults to 3000, and a missing whitelist
        // becomes an empty list.
        vpnChecker = new CoreVpnChecker(
                getVelocityConfig().getBoolean("vpn-check.enabled", false),
                getVelocityConfig().getBoolean("vpn-check.block-hosting", false),
                getVelocityConfig().getInt("vpn-check.check-timeout", 3000),
                getVelocityConfig().getStringList("vpn-check.whitelist")
        );

        // Password length defaults here are 6 to 32, and premium handling is on unless
        // premium.enabled is false.
        authManager = new VelocityAuthManager(db, rateLimiter, totpManager,
                getVelocityConfig().getInt("main.min-password-length", 6),
                getVelocityConfig().getInt("main.max-password-length", 32),
                getVelocityConfig().getBoolean("premium.enabled", true));

        // The access token falls back to CHANGE_ME when unset; the plug-in channel is registered
        // as soon as the manager exists.
        messaging = new VelocityMessagingManager(proxy, getVelocityConfig().getString("access-token", "CHANGE_ME"));
        messaging.registerChannel();

        // Enforce rate limit cleanup every 5 minutes
        proxy.getScheduler().buildTask(this, () -> rateLimiter.cleanupExpired())
                .repeat(5, TimeUnit.MINUTES).schedule();
    }

    private void registerListeners() {
        // registerCommands passes the same instance on, so it must run after this method.
        loginListener = new VelocityLoginListener(this, proxy, authManager, messaging, vpnChecker, securityLogger);
        proxy.getEventManager().register(this, loginListener);
    }

    private void registerCommands() {
        new VelocityCommandListener(this, proxy, authManager, loginListener).registerCommands();
    }

    /**
     * Dispatches on the first argument: enable, disable, or otherwise a code that finishes a login
     * waiting on TOTP. When the argument is none of these and no login is pending, nothing is
     * sent.
     */
    public void handleTOTPCommand(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        // Only the keyword comparison uses the lower-cased form; a code in args[0] is passed on as
        // typed.
        String action = args[0].toLowerCase();

        // A server-wide disable blocks every action, including finishing a pending login.
        if (!getVelocityConfig().getBoolean("totp.enabled", true)) {
            player.sendMessage(color(getMessage("totp-disabled-server")));
            return;
        }

        if (action.equals("enable")) {
            if (totpManager.hasTOTP(uuid)) {
                player.sendMessage(color(getMessage("totp-already-enabled")));
                return;
            }
            // The new secret and recovery codes are stored in the in-memory manager and in the
            // database, with the codes joined by commas, before the player is shown them.
            String secret = totpManager.generateSecret();
            Set<String> codes = totpManager.generateRecoveryCodes();
            totpManager.enableTOTP(uuid, secret, codes);
            db.enableTOTP(uuid, secret, String.join(",", codes));
            player.sendMessage(color(getMessage("totp-enable-success")));
            // The QR link is appended as plain text after the colored message, so ampersand codes
            // inside it are not parsed.
            player.sendMessage(color(getMessage("totp-qr")).append(Component.text(" " + totpManager.getQRUrl(player.getUsername(), secret))));
            player.sendMessage(color(getMessage("totp-token").replace("%token%", secret)));
            player.sendMessage(color(getMessage("totp-recovery").replace("%codes%", String.join(", ", codes))));
        } else if (action.equals("disable")) {
            if (!totpManager.hasTOTP(uuid)) {
                player.sendMessage(color(getMessage("totp-usage")));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(color(getMessage("totp-usage")));
                return;
            }
            // Disabling needs args[1] to pass verifyTOTP; on success the record is removed both in
            // memory and in the database.
            if (totpManager.verifyTOTP(uuid, args[1])) {
                totpManager.disableTOTP(uuid);
                db.disableTOTP(uuid);
                player.sendMessage(color(getMessage("totp-disable-success")));
            } else {
                player.sendMessage(color(getMessage("totp-wrong")));
            }
        } else if (authManager.isPendingTOTP(uuid)) {
            if (totpManager.verifyTOTP(uuid, args[0])) {
                // The pending flag is cleared, then the login is completed with the player's IP
                // address, taken without the port.
                totpManager.setPendingTOTP(uuid, false);
                authManager.completeLogin(uuid, player.getRemoteAddress().getAddress().getHostAddress());
                // A used recovery code stays used.
                db.enableTOTP(uuid, totpManager.getSecret(uuid), totpManager.getRecoveryCodesString(uuid));
                player.sendMessage(color(getMessage("login-success")));
                // The player is then sent to the server named in main-server, lobby by default; if
                // no such server is registered, they stay where they are.
                String mainServer = getVelocityConfig().getString("main-server", "lobby");
                proxy.getServer(mainServer).ifPresent(s -> player.createConnectionRequest(s).fireAndForget());
            } else {
                // A wrong code counts as a failed login, so guessing ends in the same lock.
                rateLimiter.recordFailedAttempt(uuid, player.getRemoteAddress().getAddress().getHostAddress());
                // Locked players are disconnected; the others see the wrong-code message and can
                // try again.
                if (rateLimiter.isLocked(uuid)) player.disconnect(color(getMessage("too-many-attempts")));
                else player.sendMessage(color(getMessage("totp-wrong")));
            }
        }
    }

    /**
     * Wraps the loaded map on each call without copying it, so every getter reads the config as it
     * was loaded at startup.
     */
    public VelocityConfigWrapper getVelocityConfig() {
        return new VelocityConfigWrapper(velocityConfig);
    }

    /**
     * Looks up the key under the messages section and puts the top-level prefix in front. A
     * missing key returns the key itself with no prefix, e.g. getMessage("nope") yields "nope".
     */
    public String getMessage(String key) {
        String prefix = (String) messages.getOrDefault("prefix", "");
        Object msgs = messages.get("messages");
        if (msgs instanceof Map) {
            Object val = ((Map<?, ?>) msgs).get(key);
            if (val != null) return prefix + val.toString();
        }
        return key;
    }

    /**
     * Same lookup as getMessage, but with no prefix, and it returns an empty string for a missing
     * key.
     */
    public String getRawMessage(String key) {
        Object msgs = messages.get("messages");
        if (msgs instanceof Map) {
            Object val = ((Map<?, ?>) msgs).get(key);
            if (val != null) return val.toString();
        }
        return "";
    }

    /**
     * Walks a dot path inside the titles section; e.g. "login.fade-in" reads titles, then login,
     * then fade-in. Any missing or non-map step gives def.
     */
    public String getTitleConfig(String path, String def) {
        Object titles = messages.get("titles");
        if (!(titles instanceof Map)) return def;
        String[] parts = path.split("\\.");
        Map<String, Object> current = (Map<String, Object>) titles;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) return def;
            current = (Map<String, Object>) next;
        }
        Object val = current.get(parts[parts.length - 1]);
        return val != null ? val.toString() : def;
    }

    public int getTitleConfigInt(String path, int def) {
        // Reads the value as text and parses it, so both 20 and "20" in YAML give 20, while "1.5"
        // or a missing key gives def.
        String val = getTitleConfig(path, null);
        if (val == null) return def;
        try { return Integer.parseInt(val); } catch (NumberFormatException e) { return def; }
    }

    public CoreDatabaseManager getDb() {
        return db;
    }

    public CoreRateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public CoreTOTPManager getTotpManager() {
        return totpManager;
    }

    public CoreLoggerUtil getSecurityLogger() {
        return securityLogger;
    }

    public VelocityMessagingManager getMessaging() {
        return messaging;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Turns ampersand color codes into an Adventure component; each configured message this class
     * sends passes through here.
     */
    private Component color(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    /**
     * Typed reads from the nested YAML map, each falling back to its default when the path is
     * absent or holds the wrong type.
     */
    public static class VelocityConfigWrapper {
        private final Map<String, Object> map;

        public VelocityConfigWrapper(Map<String, Object> map) {
            this.map = map;
        }

        @SuppressWarnings("unchecked")
        public String getString(String path, String def) {
            Object val = resolvePath(path);
            // Any non-null value is turned into text, so the number 5 reads as "5".
            return val != null ? val.toString() : def;
        }

        @SuppressWarnings("unchecked")
        public int getInt(String path, int def) {
            Object val = resolvePath(path);
            // Only YAML numbers count, so a quoted "5" returns def; decimals are truncated, so 2.9
            // becomes 2.
            return val instanceof Number ? ((Number) val).intValue() : def;
        }

        @SuppressWarnings("unchecked")
        public long getLong(String path, long def) {
            Object val = resolvePath(path);
            return val instanceof Number ? ((Number) val).longValue() : def;
        }

        @SuppressWarnings("unchecked")
        public boolean getBoolean(String path, boolean def) {
            Object val = resolvePath(path);
            // Only a real YAML boolean counts; a quoted "true" returns def.
            return val instanceof Boolean ? (Boolean) val : def;
        }

        @SuppressWarnings("unchecked")
        public List<String> getStringList(String path) {
            Object val = resolvePath(path);
            if (val instanceof List) {
                // Returns the list held in the map itself, not a copy; a missing or non-list value
                // gives an empty immutable list.
                return (List<String>) val;
            }
            return Collections.emptyList();
        }

        /**
         * Splits on dots and walks nested maps; e.g. "database.mysql.port" reads database, then
         * mysql, then port. A missing or non-map step returns null, and a path without dots reads
         * the top level.
         */
        private Object resolvePath(String path) {
            String[] parts = path.split("\\.");
            Map<String, Object> current = map;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = current.get(parts[i]);
                if (!(next instanceof Map)) return null;
                current = (Map<String, Object>) next;
            }
            return current.get(parts[parts.length - 1]);
        }
    }
}
