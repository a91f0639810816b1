/*
 * Starts and stops a Bukkit authentication plugin. onEnable copies the default config and
 * messages, builds every manager, registers the player, GUI and pre-login listeners and all
 * command executors, and can also open a proxy state channel and metrics. Managers live in fields
 * and are reached through the getters, so listeners and commands that receive this plugin share
 * one instance of each. reloadPlugin refreshes config-driven caches without rebuilding managers.
 * onDisable stops titles, boss bars, sessions and the database, then runs the static HashUtil
 * shutdown, and stops the file logger last so its disable entry is still written.
 */
package com.valdedex;

import com.valdedex.command.ChangePasswordCommand;
import com.valdedex.command.DestroySessionCommand;
import com.valdedex.command.EmailCommand;
import com.valdedex.command.LoginCommand;
import com.valdedex.command.LogoutCommand;
import com.valdedex.command.ValdeDexCommand;
import com.valdedex.command.RegisterCommand;
import com.valdedex.command.TOTPCommand;
import com.valdedex.command.UnregisterCommand;
import com.valdedex.gui.LoginGUI;
import org.bstats.bukkit.Metrics;
import com.valdedex.listener.PlayerListener;
import com.valdedex.listener.PreLoginListener;
import com.valdedex.listener.ProxyBackendListener;
import com.valdedex.manager.AuthManager;
import com.valdedex.manager.BossBarManager;
import com.valdedex.manager.CaptchaManager;
import com.valdedex.manager.DatabaseManager;
import com.valdedex.manager.PremiumManager;
import com.valdedex.manager.RateLimiter;
import com.valdedex.manager.SessionManager;
import com.valdedex.manager.TOTPManager;
import com.valdedex.manager.TitleManager;
import com.valdedex.manager.VpnChecker;
import com.valdedex.core.util.HashUtil;
import com.valdedex.util.LoggerUtil;
import com.valdedex.util.NicknameValidator;
import com.valdedex.util.PasswordValidator;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ValdeDex extends JavaPlugin {
    
    private DatabaseManager databaseManager;
    private SessionManager sessionManager;
    private RateLimiter rateLimiter;
    /**
     * Fully qualified because, with no import, the simple name resolves to
     * java.lang.SecurityManager, which every Java file imports implicitly.
     */
    private com.valdedex.manager.SecurityManager securityManager;
    private AuthManager authManager;
    private TitleManager titleManager;
    private BossBarManager bossBarManager;
    private TOTPManager totpManager;
    private PremiumManager premiumManager;
    private CaptchaManager captchaManager;
    private VpnChecker vpnChecker;
    private LoggerUtil loggerUtil;
    private PasswordValidator passwordValidator;
    private NicknameValidator nicknameValidator;
    private PlayerListener playerListener;
    /**
     * Replaced by a new object on each reloadMessages call, so anything holding the earlier object
     * keeps the old contents.
     */
    private FileConfiguration messages;
    private LoginGUI loginGUI;
    
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so an edited file on disk is never
        // overwritten.
        saveDefaultConfig();
        // Must run before TitleManager is built, because that constructor is handed this messages
        // object directly.
        loadMessages();
        
        // Initialize managers
        loggerUtil = new LoggerUtil(getDataFolder());
        passwordValidator = new PasswordValidator(this);
        nicknameValidator = new NicknameValidator(this);
        databaseManager = new DatabaseManager(this);
        sessionManager = new SessionManager(this);
        rateLimiter = new RateLimiter(this);
        securityManager = new com.valdedex.manager.SecurityManager(this);
        premiumManager = new PremiumManager(this);
        captchaManager = new CaptchaManager(this);
        vpnChecker = new VpnChecker(this);
        // Receives the database, session and rate-limit managers as arguments, so those three must
        // be constructed above this line or it would get nulls.
        authManager = new AuthManager(this, databaseManager, sessionManager, rateLimiter);
        titleManager = new TitleManager(this, messages);
        bossBarManager = new BossBarManager(this);
        totpManager = new TOTPManager(this);
        
        // Kept in a field because the limbo preload below and reloadPlugin both call into it.
        playerListener = new PlayerListener(this);
        getServer().getPluginManager().registerEvents(playerListener, this);
        loginGUI = new LoginGUI(this);
        getServer().getPluginManager().registerEvents(loginGUI, this);
        getServer().getPluginManager().registerEvents(new PreLoginListener(this), this);
        
        // Pre-load limbo world if enabled
        if (getConfig().getBoolean("limbo.enabled", true)) {
            // Deferred with runTask so it runs on the main thread on a later server tick, after
            // onEnable has returned.
            getServer().getScheduler().runTask(this, () -> playerListener.getLimboLocation());
        }
        
        // Register commands
        getCommand("register").setExecutor(new RegisterCommand(this));
        // Each command name must be declared in the plugin descriptor, since getCommand returns
        // null otherwise. Executor and tab completer are separate instances here, so they share no
        // per-instance state.
        getCommand("register").setTabCompleter(new RegisterCommand(this));
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("login").setTabCompleter(new LoginCommand(this));
        // logout and destroysession get no tab completer, so Bukkit's default completion applies
        // to them.
        getCommand("logout").setExecutor(new LogoutCommand(this));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
        getCommand("changepassword").setTabCompleter(new ChangePasswordCommand(this));
        getCommand("unregister").setExecutor(new UnregisterCommand(this));
        getCommand("unregister").setTabCompleter(new UnregisterCommand(this));
        getCommand("destroysession").setExecutor(new DestroySessionCommand(this));
        getCommand("valdedex").setExecutor(new ValdeDexCommand(this));
        getCommand("valdedex").setTabCompleter(new ValdeDexCommand(this));
        getCommand("totp").setExecutor(new TOTPCommand(this));
        getCommand("email").setExecutor(new EmailCommand(this));
        getCommand("email").setTabCompleter(new EmailCommand(this));

        // Proxy / backend messaging
        if (getConfig().getBoolean("proxy.enabled", false)) {
            // Plugin messages on the valdedex:state channel reach ProxyBackendListener only when
            // proxy.enabled is true; otherwise the channel is never registered.
            getServer().getMessenger().registerIncomingPluginChannel(this, "valdedex:state", new ProxyBackendListener(this));
            getLogger().info("ValdeDex running in proxy-backend mode.");
        }
        
        getLogger().info("ValdeDex v1.0.6 by ExampleAuthor");
        getLogger().info("Discord: https://community.example/invite");
        loggerUtil.log("PLUGIN ENABLED");

        // bStats — ID 31836
        if (getConfig().getBoolean("bstats.enabled", true)) {
            new Metrics(this, 31836);
        }
    }
    
    @Override
    public void onDisable() {
        // Each manager is null-checked because Bukkit calls onDisable even when onEnable threw
        // partway, leaving later fields unset.
        if (titleManager != null) {
            titleManager.stopAll();
        }
        if (bossBarManager != null) {
            bossBarManager.removeAll();
        }
        if (sessionManager != null) {
            sessionManager.clearAll();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        // Static and called unconditionally, since it does not depend on any field from onEnable.
        HashUtil.shutdown();
        getLogger().info("ValdeDex has been disabled!");
        if (loggerUtil != null) {
            // Logged before shutdown so this last entry is written by a logger that is still
            // running.
            loggerUtil.log("PLUGIN DISABLED");
            loggerUtil.shutdown();
        }
    }
    
    private void loadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // The false flag forbids overwriting; it only runs when the file is missing anyway.
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }
    
    /**
     * Unlike loadMessages, this does not restore a deleted messages.yml from the bundled copy.
     */
    public void reloadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Only the config, messages, nickname rules, cached spawn and captcha verified set are
     * refreshed; managers are not rebuilt, and those that copied config values when constructed
     * keep them.
     */
    public void reloadPlugin() {
        reloadConfig();
        reloadMessages();
        if (nicknameValidator != null) {
            nicknameValidator.reload();
        }
        // Re-cache the spawn location from config
        if (playerListener != null) {
            playerListener.loadSpawnLocation();
        }
        // Clear CAPTCHA verified set so players must re-verify after reload
        if (captchaManager != null) {
            captchaManager.clearAllVerified();
        }
    }

    // Getters
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public RateLimiter getRateLimiter() { return rateLimiter; }
    public com.valdedex.manager.SecurityManager getSecurityManager() { return securityManager; }
    public AuthManager getAuthManager() { return authManager; }
    public TitleManager getTitleManager() { return titleManager; }
    public BossBarManager getBossBarManager() { return bossBarManager; }
    public TOTPManager getTOTPManager() { return totpManager; }
    public PremiumManager getPremiumManager() { return premiumManager; }
    public CaptchaManager getCaptchaManager() { return captchaManager; }
    public VpnChecker getVpnChecker() { return vpnChecker; }
    public LoggerUtil getLoggerUtil() { return loggerUtil; }
    public PasswordValidator getPasswordValidator() { return passwordValidator; }
    public NicknameValidator getNicknameValidator() { return nicknameValidator; }
    public PlayerListener getPlayerListener() { return playerListener; }
    public LoginGUI getLoginGUI() { return loginGUI; }
    public FileConfiguration getMessages() { return messages; }
    /**
     * Same object as getMessages; both return the current messages field.
     */
    public FileConfiguration getMessagesConfig() { return messages; }
}
