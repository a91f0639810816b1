/*
 * Handles the admin command: each call first needs the valdedex.admin permission, then the first
 * argument is lowercased and sent to one handler per subcommand once enough arguments are present.
 * Handlers that read the database get CompletableFuture results and use the scheduler to return to
 * the server thread before they message the sender or look up Bukkit players. Other handlers act
 * directly on the plugin's rate limiter, session manager, player listener or config, and the
 * toggles save the config file after changing it. Most replies join the messages file's prefix
 * with a configurable message that has a built-in default, and each state-changing action is also
 * written to the plugin's logger. Tab completion follows the same subcommand list and argument
 * positions.
 */
package com.valdedex.command;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;
import com.valdedex.core.util.HashUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin command handler for /valdedex with all subcommands.
 * Supports: reload, unregister, forcepassword, tempbanip, unbanip, status, 
 *           sessions, setspawn, setloginarea, antibot, spawnteleport,
 *           listbans, resetattempts, ipinfo, alts
 */
public class ValdeDexCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance that gives access to the database, session, rate limiter, listener,
     * config and messages objects used by every handler.
     */
    private final ValdeDex plugin;
    /**
     * Formats last-login timestamps in the status view; it is only used inside tasks queued with
     * runTask, which Bukkit runs on the main server thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // Subcommand tab completions
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "reload", "unregister", "forcepassword", "tempbanip", "unbanip",
        "status", "sessions", "setspawn", "setloginarea", "antibot", "spawnteleport", "listbans", 
        "resetattempts", "ipinfo", "alts"
    );

    /**
     * Keeps the plugin reference only; each lookup goes through the plugin at call time, so a
     * reload that replaces the messages file is seen on the next command.
     */
    public ValdeDexCommand(ValdeDex plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even for bad usage, so Bukkit never prints the plugin.yml usage text;
     * every error or usage line is sent by this class instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check base permission for any admin command
        if (!sender.hasPermission("valdedex.admin")) {
            // Denied senders get the admin-prefixed message if one is configured, otherwise the
            // regular no-permission text, as resolved by getMessage.
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        // A bare /valdedex shows the help rather than failing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "Reload" and "RELOAD" both reach
        // handleReload; arguments beyond the ones each handler reads are ignored.
        String subCommand = args[0].toLowerCase();

        // Cases that take arguments check args.length before indexing, so a missing argument
        // produces a usage line instead of an ArrayIndexOutOfBoundsException.
        switch (subCommand) {
            case "reload":
                handleReload(sender);
                break;
            case "unregister":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex unregister <player>");
                    return true;
                }
                handleUnregister(sender, args[1]);
                break;
            case "forcepassword":
                // forcepassword needs both a name and a password, so three arguments in total; the
                // password is taken as a single word from args[2].
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex forcepassword <player> <newPassword>");
                    return true;
                }
                handleForcePassword(sender, args[1], args[2]);
                break;
            case "tempbanip":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex tempbanip <player>");
                    return true;
                }
                handleTempBanIP(sender, args[1]);
                break;
            case "unbanip":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex unbanip <ip>");
                    return true;
                }
                handleUnbanIP(sender, args[1]);
                break;
            case "status":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex status <player>");
                    return true;
                }
                handleStatus(sender, args[1]);
                break;
            case "sessions":
                handleSessions(sender);
                break;
            case "setspawn":
                handleSetSpawn(sender);
                break;
            case "setloginarea":
                handleSetLoginArea(sender);
                break;
            case "antibot":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex antibot <on|off>");
                    return true;
                }
                handleAntiBot(sender, args[1]);
                break;
            case "spawnteleport":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex spawnteleport <on|off>");
                    return true;
                }
                handleSpawnTeleport(sender, args[1]);
                break;
            case "listbans":
                handleListBans(sender);
                break;
            case "resetattempts":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex resetattempts <player>");
                    return true;
                }
                handleResetAttempts(sender, args[1]);
                break;
            case "ipinfo":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex ipinfo <ip>");
                    return true;
                }
                handleIPInfo(sender, args[1]);
                break;
            case "alts":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /valdedex alts <player>");
                    return true;
                }
                handleAlts(sender, args[1]);
                break;
            // Unknown subcommands fall back to the help listing rather than an error message.
            default:
                sendHelp(sender);
                break;
        }

        return true;
    }
    
    /**
     * Suggests subcommands for the first word and a fixed value set for the second; nothing is
     * offered to senders without the admin permission.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("valdedex.admin")) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            // Tab complete subcommands
            String typed = args[0].toLowerCase();
            // Matching is done against the lowercased input, so "RE" suggests both reload and
            // resetattempts.
            return SUBCOMMANDS.stream()
                .filter(s -> s.startsWith(typed))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // The second word is lowercased here so online player names can be compared
            // case-insensitively below.
            String typed = args[1].toLowerCase();
            
            switch (sub) {
                case "unregister":
                case "forcepassword":
                case "tempbanip":
                case "status":
                case "resetattempts":
                case "alts":
                    // Tab complete player names
                    return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(typed))
                        .collect(Collectors.toList());
                // The two toggle subcommands share the ON_OFF values; their handlers accept these
                // words in any case.
                case "antibot":
                case "spawnteleport":
                    return ON_OFF.stream()
                        .filter(s -> s.startsWith(typed))
                        .collect(Collectors.toList());
                default:
                    return new ArrayList<>();
            }
        }
        
        // No suggestions for the new password
        if (args.length == 3 && args[0].equalsIgnoreCase("forcepassword")) {
            // The password position gets no suggestions, so nothing is offered there.
            return new ArrayList<>();
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Declared after the methods but static, so it is filled when the class loads, before any tab
     * completion call can use it.
     */
    private static final List<String> ON_OFF = Arrays.asList("on", "off");

    /**
     * Reloads through the plugin first and only then reads the reply, so the confirmation text
     * comes from the freshly loaded messages.
     */
    private void handleReload(CommandSender sender) {
        plugin.reloadPlugin();
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            plugin.getMessages().getString("messages.admin-reload", "&aValdeDex successfully reloaded!")
        ));
        plugin.getLoggerUtil().log("CONFIG RELOAD by " + sender.getName());
    }

    private void handleUnregister(CommandSender sender, String playerName) {
        // getOfflinePlayer by name always yields a player object, so whether the account exists is
        // decided by the database lookup below, not by this call.
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        // The lookup result arrives on whatever thread completes the future; the body is re-queued
        // with runTask so messaging and the delete run on the main server thread.
        plugin.getDatabaseManager().getPlayerData(target.getUniqueId()).thenAccept(data -> {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (data == null) {
                    sender.sendMessage(getMessage("player-not-registered"));
                    return;
                }
                
                // The database row is deleted before the session is invalidated, so an
                // authenticated player loses the session and the stored account in the same task.
                plugin.getDatabaseManager().deletePlayer(target.getUniqueId());
                plugin.getSessionManager().invalidateSession(target.getUniqueId());
                
                // The %player% replacement is applied after colorizing, using the name exactly as
                // the admin typed it.
                sender.sendMessage(ColorUtil.colorize(
                    plugin.getMessages().getString("prefix", "") + 
                    plugin.getMessages().getString("messages.admin-unregister", "&aPlayer %player% has been unregistered.")
                ).replace("%player%", playerName));
                
                plugin.getLoggerUtil().log("ADMIN UNREGISTER: " + playerName + " by " + sender.getName());
            });
        });
    }

    /**
     * Works in three steps: load the player row, hash the new password, then store it and end the
     * session; each step starts only after the previous future completes.
     */
    private void handleForcePassword(CommandSender sender, String playerName, String newPassword) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        
        plugin.getDatabaseManager().getPlayerData(target.getUniqueId()).thenAccept(data -> {
            // This task only reports a missing account on the main thread; it does not stop the
            // work that follows in the outer callback.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (data == null) {
                    sender.sendMessage(getMessage("player-not-registered"));
                    return;
                }
            });

            // The outer callback stops here on its own when no row exists, so no hash is computed
            // and nothing is written.
            if (data == null) return;

            // Hashing runs through HashUtil's async method, so the stored value is the hash
            // returned by its future, never the plain password.
            HashUtil.hashPasswordAsync(newPassword).thenAccept(hashedPassword -> {
                // The update and session invalidation run in the hash callback itself, before the
                // confirmation is queued, so the player must authenticate again with the new
                // password.
                plugin.getDatabaseManager().updatePassword(target.getUniqueId(), hashedPassword);
                plugin.getSessionManager().invalidateSession(target.getUniqueId());
                
                // Only the reply and the log line are moved to the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(ColorUtil.colorize(
                        plugin.getMessages().getString("prefix", "") + 
                        plugin.getMessages().getString("messages.admin-forcepassword", "&aPassword changed for %player%.")
                            .replace("%player%", playerName)
                    ));
                    
                    plugin.getLoggerUtil().log("ADMIN FORCE PASSWORD: " + playerName + " by " + sender.getName());
                });
            });
        });
    }

    private void handleTempBanIP(CommandSender sender, String playerName) {
        // Only online players can be used here, because the IP comes from the live connection
        // address; an offline name gets the player-not-found reply.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(getMessage("player-not-found"));
            return;
        }
        
        String ip = target.getAddress().getAddress().getHostAddress();
        plugin.getRateLimiter().tempBanIP(ip);
        
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            plugin.getMessages().getString("messages.admin-temp-ban-ip", "&aIP temporarily banned for %player%.")
                .replace("%player%", playerName)
        ));
        
        // The log keeps both the name and the raw IP, while the reply to the admin only shows the
        // name.
        plugin.getLoggerUtil().log("ADMIN TEMP BAN IP: " + playerName + " (" + ip + ") by " + sender.getName());
    }

    private void handleUnbanIP(CommandSender sender, String ip) {
        // The IP string is passed on unchanged, so it must match the text form stored by tempBanIP
        // for the ban to be lifted.
        plugin.getRateLimiter().unbanIP(ip);
        
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            plugin.getMessages().getString("messages.admin-unban-ip", "&aIP %ip% has been unbanned.")
                .replace("%ip%", ip)
        ));
        
        plugin.getLoggerUtil().log("ADMIN UNBAN IP: " + ip + " by " + sender.getName());
    }

    /**
     * Chains two lookups, the player row and then every account stored under that row's hashed IP,
     * and prints a combined report on the main thread.
     */
    private void handleStatus(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        // Proxy mode is read once when the command runs, not inside the callbacks, so a config
        // reload during the lookups does not change this report.
        boolean proxyMode = plugin.getConfig().getBoolean("proxy.enabled", false);

        // The IP lookup runs even when no row exists, so the report can still be printed for
        // proxy-authenticated players who have no local data.
        plugin.getDatabaseManager().getPlayerData(target.getUniqueId()).thenAccept(data -> {
            // Double async: we have the player data, now get the UUID count for the IP
            plugin.getDatabaseManager().getUUIDsByHashedIP(data != null ? data.getHashedIP() : "").thenAccept(uuids -> {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Online state is checked on the main thread at report time, so a player who
                    // left during the lookups shows as Offline.
                    Player onlinePlayer = Bukkit.getPlayer(playerName);
                    boolean loggedIn = plugin.getSessionManager().isAuthenticated(target.getUniqueId());
                    boolean registered = data != null;

                    // In proxy mode, if this backend has no local row but Velocity already
                    // synced auth for this player, treat as registered for display purposes.
                    if (proxyMode && !registered && loggedIn) {
                        // From here on registered can be true while data is null, which is why
                        // every later use of data is guarded separately.
                        registered = true;
                    }

                    // Unregistered players get a different explanation in proxy mode, pointing out
                    // that the row arrives from the proxy on first authentication.
                    if (!registered) {
                        String msg = proxyMode
                            ? ChatColor.RED + playerName + " is not registered on this backend yet." + ChatColor.GRAY + " (Registration data syncs from Velocity on first AUTH)"
                            : getMessage("player-not-registered");
                        sender.sendMessage(msg);
                        return;
                    }

                    // A zero or negative last-login value, or a missing row, is shown as "Never"
                    // instead of the epoch date.
                    String lastLogin = data != null && data.getLastLogin() > 0
                        ? dateFormat.format(new Date(data.getLastLogin()))
                        : "Never";

                    String currentIP = onlinePlayer != null
                        ? onlinePlayer.getAddress().getAddress().getHostAddress()
                        : "Offline";

                    // Resolve names for the accounts on this IP
                    List<String> sameIPNames = new ArrayList<>();
                    // Each stored UUID string is resolved to a name; the target's own UUID is
                    // skipped, and a player with no known name is shown by the UUID text.
                    for (String uuid : uuids) {
                        try {
                            UUID id = UUID.fromString(uuid);
                            if (id.equals(target.getUniqueId())) continue; // skip self
                            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                            String name = op.getName() != null ? op.getName() : uuid;
                            sameIPNames.add(name);
                        } catch (Exception ignored) {}
                    }

                    sender.sendMessage(ChatColor.GOLD + "=== Player Status: " + playerName + " ===");
                    sender.sendMessage(ChatColor.YELLOW + "Registered: " + ChatColor.GREEN + "Yes"
                        + (proxyMode ? ChatColor.GRAY + " (proxy-managed)" : ""));
                    sender.sendMessage(ChatColor.YELLOW + "Logged In: " + (loggedIn
                        ? ChatColor.GREEN + "Yes"
                        : ChatColor.RED + "No"));
                    sender.sendMessage(ChatColor.YELLOW + "Current IP: " + ChatColor.WHITE + currentIP);
                    // The count is the raw lookup size and includes the target, while the name
                    // list excludes it; three stored accounts give "3 (A, B)".
                    sender.sendMessage(ChatColor.YELLOW + "Accounts on IP: " + ChatColor.WHITE + uuids.size()
                        + (sameIPNames.isEmpty() ? "" : ChatColor.GRAY + " (" + String.join(", ", sameIPNames) + ")"));

                    // Attempt and lock details come only from the local row, so proxy-only players
                    // see neither line.
                    if (data != null) {
                        sender.sendMessage(ChatColor.YELLOW + "Failed Attempts: " + ChatColor.WHITE + data.getFailedAttempts());
                        sender.sendMessage(ChatColor.YELLOW + "Locked: " + (data.isLocked()
                            ? ChatColor.RED + "Yes"
                            : ChatColor.GREEN + "No"));
                    }
                    sender.sendMessage(ChatColor.YELLOW + "Last Login: " + ChatColor.WHITE + lastLogin);
                });
            });
        });
    }

    private void handleSessions(CommandSender sender) {
        // Reports the live count from the session manager; nothing is read from the database.
        int count = plugin.getSessionManager().getActiveSessionCount();
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            plugin.getMessages().getString("messages.admin-sessions", "&eSessions: %count%")
                .replace("%count%", String.valueOf(count))
        ));
    }

    private void handleSetSpawn(CommandSender sender) {
        // Needs a player sender because the new spawn is the sender's current location; console
        // calls are refused.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }
        
        Player player = (Player) sender;
        // The location goes to the player listener, which owns the spawn used for login handling.
        plugin.getPlayerListener().setSpawnLocation(player.getLocation());
        
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            plugin.getMessages().getString("messages.admin-spawn-set", "&aLogin spawn set!")
        ));
        
        // The full Location is written to the log through its toString, so world and coordinates
        // are recorded.
        plugin.getLoggerUtil().log("SPAWN SET by " + sender.getName() + " at " + player.getLocation());
    }
    
    /**
     * Same flow as setspawn, but it sets the login location used while players register or log in.
     */
    private void handleSetLoginArea(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return;
        }
        
        Player player = (Player) sender;
        plugin.getPlayerListener().setLoginLocation(player.getLocation());
        
        // Unlike most replies, this confirmation text is fixed in code and cannot be changed in
        // the messages file.
        sender.sendMessage(ColorUtil.colorize(
            plugin.getMessages().getString("prefix", "") + 
            "&aLogin area set!"
        ));
        
        plugin.getLoggerUtil().log("LOGIN AREA SET by " + sender.getName() + " at " + player.getLocation());
    }
    
    /**
     * Writes the toggle into the config and saves it to disk right away, so the setting survives a
     * restart without a reload.
     */
    private void handleSpawnTeleport(CommandSender sender, String action) {
        if (action.equalsIgnoreCase("on")) {
            plugin.getConfig().set("spawn.teleport-on-join", true);
            // Saving comes before the listener refresh so the cached spawn is loaded with the new
            // flag already in the config.
            plugin.saveConfig();
            
            // Refresh cached locations
            plugin.getPlayerListener().loadSpawnLocation();
            
            sender.sendMessage(ColorUtil.colorize(
                plugin.getMessages().getString("prefix", "") + 
                plugin.getMessages().getString("messages.admin-spawn-teleport-on", "&aSpawn teleport on join &lenabled&r&a!")
            ));
            
            plugin.getLoggerUtil().log("SPAWN TELEPORT ON JOIN ENABLED by " + sender.getName());
            
        } else if (action.equalsIgnoreCase("off")) {
            // Turning the feature off saves the flag but does not refresh the listener's cached
            // locations.
            plugin.getConfig().set("spawn.teleport-on-join", false);
            plugin.saveConfig();
            
            sender.sendMessage(ColorUtil.colorize(
                plugin.getMessages().getString("prefix", "") + 
                plugin.getMessages().getString("messages.admin-spawn-teleport-off", "&eSpawn teleport on join &ldisabled&r&e!")
            ));
            
            plugin.getLoggerUtil().log("SPAWN TELEPORT ON JOIN DISABLED by " + sender.getName());
            
        } else {
            // Any word other than on or off, in any case, only prints usage and changes nothing.
            sender.sendMessage(ChatColor.RED + "Usage: /valdedex spawnteleport <on|off>");
        }
    }
    
    /**
     * Sets security.anti-bot.enabled in the config and saves it; no other component is notified
     * from here, so whatever reads this key sees the new value.
     */
    private void handleAntiBot(CommandSender sender, String action) {
        if (action.equalsIgnoreCase("on")) {
            plugin.getConfig().set("security.anti-bot.enabled", true);
            plugin.saveConfig();
            
            sender.sendMessage(ColorUtil.colorize(
                plugin.getMessages().getString("prefix", "") + 
                plugin.getMessages().getString("messages.admin-antibot-on", "&aAnti-bot protection &lenabled&r&a!")
            ));
            
            plugin.getLoggerUtil().log("ANTI-BOT ENABLED by " + sender.getName());
            
        } else if (action.equalsIgnoreCase("off")) {
            plugin.getConfig().set("security.anti-bot.enabled", false);
            plugin.saveConfig();
            
            sender.sendMessage(ColorUtil.colorize(
                plugin.getMessages().getString("prefix", "") + 
                plugin.getMessages().getString("messages.admin-antibot-off", "&eAnti-bot protection &ldisabled&r&e!")
            ));
            
            plugin.getLoggerUtil().log("ANTI-BOT DISABLED by " + sender.getName());
            
        } else {
            // Any word other than on or off, in any case, prints usage and leaves the flag as it
            // was.
            sender.sendMessage(ChatColor.RED + "Usage: /valdedex antibot <on|off>");
        }
    }
    
    private void handleListBans(CommandSender sender) {
        // The map pairs each banned IP string with its expiry time in epoch milliseconds, as the
        // subtraction from currentTimeMillis below requires.
        Map<String, Long> bans = plugin.getRateLimiter().getIPBans();
        
        if (bans.isEmpty()) {
            sender.sendMessage(ChatColor.GREEN + "No IPs are currently banned.");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Banned IPs (" + bans.size() + ") ===");
        // One timestamp is taken for the whole listing so every entry is measured from the same
        // moment.
        long now = System.currentTimeMillis();
        bans.forEach((ip, expiry) -> {
            // Integer division drops the fraction and Math.max keeps expired entries that are
            // still in the map at zero; an expiry 90,500 ms ahead shows as 90s.
            long remaining = Math.max(0, (expiry - now) / 1000);
            sender.sendMessage(ChatColor.RED + ip + ChatColor.YELLOW + " - " + remaining + "s remaining");
        });
    }
    
    /**
     * Clears the rate limiter's failed-attempt count for the UUID, whether or not the account is
     * registered; the database row and any lock are not touched.
     */
    private void handleResetAttempts(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        plugin.getRateLimiter().resetFailedAttempts(target.getUniqueId());
        sender.sendMessage(ChatColor.GREEN + "Reset failed login attempts for " + ChatColor.YELLOW + playerName
            + ChatColor.GREEN + ". Note: account lock timer is unchanged.");
        plugin.getLoggerUtil().log("RESET ATTEMPTS: " + playerName + " by " + sender.getName());
    }
    
    private void handleIPInfo(CommandSender sender, String ip) {
        // Accounts are stored under hashed IPs, so the typed IP is hashed the same way before the
        // lookup; the raw IP is still used for the ban checks.
        String hashedIP = HashUtil.hashIP(ip);
        plugin.getDatabaseManager().getUUIDsByHashedIP(hashedIP).thenAccept(uuids -> {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                sender.sendMessage(ChatColor.GOLD + "=== IP Info: " + ip + " ===");
                sender.sendMessage(ChatColor.YELLOW + "Registered accounts: " + ChatColor.WHITE + uuids.size());
                
                // Ban status is read from the rate limiter on the main thread, using the plain IP
                // string rather than the hash.
                boolean banned = plugin.getRateLimiter().isIPBanned(ip);
                sender.sendMessage(ChatColor.YELLOW + "Banned: " + (banned 
                    ? ChatColor.RED + "Yes (" + plugin.getRateLimiter().getIPBanTimeRemaining(ip) + "s)" 
                    : ChatColor.GREEN + "No"));
                
                if (!uuids.isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "Accounts:");
                    // Each stored UUID is resolved and labelled by online state; strings that are
                    // not valid UUIDs are skipped by the empty catch without any output.
                    for (String uuid : uuids) {
                        try {
                            UUID id = UUID.fromString(uuid);
                            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                            String name = op.getName() != null ? op.getName() : uuid;
                            boolean online = op.isOnline();
                            sender.sendMessage(ChatColor.WHITE + "  - " + name + (online ? ChatColor.GREEN + " [ONLINE]" : ChatColor.GRAY + " [offline]"));
                        } catch (Exception ignored) {}
                    }
                } else {
                    sender.sendMessage(ChatColor.GRAY + "No accounts found.");
                }
            });
        });
    }
    
    /**
     * Lists the other accounts that share the player's stored hashed IP, which is the IP saved in
     * their row, not necessarily the current connection.
     */
    private void handleAlts(CommandSender sender, String playerName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
        plugin.getDatabaseManager().getPlayerData(target.getUniqueId()).thenAccept(data -> {
            // A missing row ends the chain early; the reply is still sent through the scheduler
            // because this callback may not be on the main thread.
            if (data == null) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(getMessage("player-not-registered"));
                });
                return;
            }
            
            // Get all UUIDs on the same IP
            plugin.getDatabaseManager().getUUIDsByHashedIP(data.getHashedIP()).thenAccept(uuids -> {
                // Names are resolved on the main thread, and the player's own UUID is removed so
                // only other accounts are counted.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    List<String> alts = new ArrayList<>();
                    for (String uuid : uuids) {
                        try {
                            UUID id = UUID.fromString(uuid);
                            // Comparison uses the UUID resolved from the typed name, so the target
                            // is excluded even when the stored name differs in case.
                            if (id.equals(target.getUniqueId())) continue; // Skip self
                            
                            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
                            String name = op.getName() != null ? op.getName() : uuid;
                            alts.add(name);
                        } catch (Exception ignored) {}
                    }
                    
                    sender.sendMessage(ChatColor.GOLD + "=== Alts of " + playerName + " ===");
                    if (alts.isEmpty()) {
                        sender.sendMessage(ChatColor.GREEN + "No alt accounts found on the same IP.");
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Found " + alts.size() + " alt(s): " + ChatColor.WHITE + String.join(", ", alts));
                    }
                });
            });
        });
    }

    /**
     * The help lines are fixed in code; only the header uses the configurable prefix.
     */
    private void sendHelp(CommandSender sender) {
        String prefix = plugin.getMessages().getString("prefix", "");
        sender.sendMessage(ColorUtil.colorize(prefix + "&6&lValdeDex Admin Commands"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex reload &8- &7Reload configuration"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex unregister <player> &8- &7Unregister a player"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex forcepassword <player> <password> &8- &7Force password change"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex tempbanip <player> &8- &7Temporarily ban player's IP"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex unbanip <ip> &8- &7Unban an IP"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex status <player> &8- &7Check player status"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex sessions &8- &7View active sessions"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex setspawn &8- &7Set spawn location"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex setloginarea &8- &7Set login/register area"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex antibot <on|off> &8- &7Toggle anti-bot protection"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex spawnteleport <on|off> &8- &7Toggle spawn teleport on join"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex listbans &8- &7List all currently banned IPs"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex resetattempts <player> &8- &7Reset failed login attempts"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex ipinfo <ip> &8- &7Show all accounts from an IP"));
        sender.sendMessage(ColorUtil.colorize("&e/valdedex alts <player> &8- &7Show alt accounts of a player"));
    }

    /**
     * Resolves a message key in two steps and adds the prefix and colours; for "player-not-found"
     * it tries messages.admin-player-not-found, then messages.player-not-found.
     */
    private String getMessage(String key) {
        String prefix = plugin.getMessages().getString("prefix", "");
        String message;
        
        // Try admin- prefix first, then fall back to regular message
        message = plugin.getMessages().getString("messages.admin-" + key);
        // Only a missing admin entry falls through; an admin entry that is present is used as it
        // is.
        if (message == null) {
            // When neither entry exists the key itself is the text, so the sender sees
            // "player-not-found" instead of a null message.
            message = plugin.getMessages().getString("messages." + key, key);
        }
        
        // Colour codes are translated after joining, so codes in the prefix also apply to the
        // start of the message.
        return ColorUtil.colorize(prefix + message);
    }
}
