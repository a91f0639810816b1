/*
 * Provides the player-facing authentication commands on the proxy: login, register, change
 * password, logout, unregister and two-factor codes. Each command is a private inner class that
 * first rejects non-player senders, then checks the player's session state in the auth manager,
 * then checks the argument count before calling an asynchronous auth manager method. Each such
 * call completes with a string result code, and a switch turns that code into a configured chat
 * message, a move to the main or limbo server, or a disconnect. All message text comes from the
 * plugin's message lookup and goes through msg to turn ampersand color codes into chat components.
 */
package com.valdedex.bungee.listener;

import com.valdedex.bungee.ValdeDexBungee;
import com.valdedex.bungee.manager.BungeeAuthManager;
import com.valdedex.core.util.HashUtil;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BungeeCommandListener {

    private final ValdeDexBungee plugin;
    private final BungeeAuthManager authManager;

    public BungeeCommandListener(ValdeDexBungee plugin, BungeeAuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    /**
     * Each command object is created here and registered under the plugin, and the command names
     * and aliases come from each class's constructor.
     */
    public void registerCommands() {
        plugin.getProxy().getPluginManager().registerCommand(plugin, new LoginCmd());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new RegisterCmd());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new ChangePasswordCmd());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new LogoutCmd());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new UnregisterCmd());
        plugin.getProxy().getPluginManager().registerCommand(plugin, new TOTPCmd());
    }

    private class LoginCmd extends Command {
        /**
         * Registered as "login" with the aliases "l" and "log", and with a null permission node in
         * place of a required permission.
         */
        public LoginCmd() { super("login", null, "l", "log"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The rest of the command needs a player's UUID and connection, so console and other
            // senders only get this fixed reply.
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            if (authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("login-already")));
                return;
            }

            // The only argument is the password, so any other count just shows the usage message.
            if (args.length != 1) {
                player.sendMessage(msg(plugin.getMessage("login-invalid-usage")));
                return;
            }

            // Some result codes carry a value after a colon. For example, "wrong-password:2"
            // yields "2" for %attempts_left%, and split(":")[1] keeps only the text between the
            // first and the second colon.
            authManager.login(player, args[0]).thenAccept(result -> {
                switch (result) {
                    case "success":
                        // No chat message is sent here; the login-success message is sent by
                        // BungeeLoginListener.onServerConnected once the player reaches the main
                        // server.
                        sendToMain(player);
                        break;
                    case "totp-required":
                        player.sendMessage(msg(plugin.getMessage("totp-required")));
                        break;
                    case "not-registered":
                        player.sendMessage(msg(plugin.getMessage("login-not-registered")));
                        break;
                    case "kicked":
                        player.disconnect(msg(plugin.getMessage("too-many-attempts")));
                        break;
                    // A code that matches none of the known cases or prefixes ends here without
                    // any message to the player.
                    default:
                        if (result.startsWith("wrong-password:")) {
                            String left = result.split(":")[1];
                            player.sendMessage(msg(plugin.getMessage("login-wrong-password").replace("%attempts_left%", left)));
                        } else if (result.startsWith("account-locked:")) {
                            String time = result.split(":")[1];
                            player.sendMessage(msg(plugin.getMessage("login-account-locked").replace("%time%", time)));
                        } else if (result.startsWith("ip-banned:")) {
                            String time = result.split(":")[1];
                            player.sendMessage(msg(plugin.getMessage("login-ip-banned").replace("%time%", time)));
                        }
                        break;
                }
            });
        }
    }

    private class RegisterCmd extends Command {
        public RegisterCmd() { super("register", null, "r", "reg"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            if (authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("register-already")));
                return;
            }

            // With confirmation on, which is the default, the command takes a password and its
            // confirmation; with it off, the single password is passed as both values to register,
            // so the two match.
            boolean requireConfirm = plugin.getCfg().getBoolean("main.register-confirm-password", true);

            boolean validArgs = requireConfirm ? (args.length == 2) : (args.length == 1);
            if (!validArgs) {
                player.sendMessage(msg(plugin.getMessage("register-usage")));
                return;
            }

            // Only the hashed form of the address is sent to the registration-count query.
            String ip = player.getAddress().getAddress().getHostAddress();
            long validTime = plugin.getCfg().getLong("main.ip-limit-valid-time", 86400000L);
            // Only registrations newer than the cutoff are counted. With the default of 86400000
            // ms (24 hours), a call at time T counts rows since T minus one day; a zero or
            // negative valid time sets the cutoff to 0, which counts every stored registration.
            long cutoff = validTime <= 0 ? 0 : System.currentTimeMillis() - validTime;
            int ipLimit = plugin.getCfg().getInt("main.ip-limit-registrations", 3);

            plugin.getDb().countIPRegistrations(HashUtil.hashIP(ip), cutoff).thenAccept(count -> {
                // With the default limit of 3, three earlier registrations from this IP give 3 >=
                // 3, so a fourth is refused.
                if (count >= ipLimit) {
                    player.sendMessage(msg(plugin.getMessage("ip-limit-kick")));
                    return;
                }

                // This call is nested in the count callback, so the account is only created after
                // the IP limit check has passed.
                authManager.register(player, args[0], requireConfirm ? args[1] : args[0]).thenAccept(result -> {
                    switch (result) {
                        case "success":
                            player.sendMessage(msg(plugin.getMessage("register-success")));
                            sendToMain(player);
                            break;
                        case "already-registered":
                            player.sendMessage(msg(plugin.getMessage("register-already")));
                            break;
                        case "password-mismatch":
                            player.sendMessage(msg(plugin.getMessage("register-mismatch")));
                            break;
                        case "password-length":
                            // Fills %min% and %max% from the password length settings, which
                            // default to 6 and 32.
                            String msgLen = plugin.getMessage("register-length")
                                .replace("%min%", String.valueOf(plugin.getCfg().getInt("main.min-password-length", 6)))
                                .replace("%max%", String.valueOf(plugin.getCfg().getInt("main.max-password-length", 32)));
                            player.sendMessage(msg(msgLen));
                            break;
                        default:
                            player.sendMessage(msg(plugin.getMessage("error-occurred")));
                            break;
                    }
                });
            });
        }
    }

    private class ChangePasswordCmd extends Command {
        public ChangePasswordCmd() { super("changepassword", null, "chpass"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            // Only a logged-in player can change their password, and the command needs exactly two
            // arguments.
            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("changepassword-not-logged")));
                return;
            }

            if (args.length != 2) {
                player.sendMessage(msg(plugin.getMessage("changepassword-invalid-usage")));
                return;
            }

            authManager.changePassword(player, args[0], args[1]).thenAccept(result -> {
                switch (result) {
                    case "success":
                        player.sendMessage(msg(plugin.getMessage("changepassword-success")));
                        break;
                    case "wrong-password":
                        player.sendMessage(msg(plugin.getMessage("changepassword-wrong-password")));
                        break;
                    case "password-length":
                        player.sendMessage(msg(plugin.getMessage("changepassword-length")));
                        break;
                    default:
                        player.sendMessage(msg(plugin.getMessage("error-occurred")));
                        break;
                }
            });
        }
    }

    private class LogoutCmd extends Command {
        public LogoutCmd() { super("logout"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("logout-not-logged")));
                return;
            }

            // The session is cleared before the move, so the player arrives in limbo as
            // unauthenticated. The backend they leave is told first, so it ends their session there.
            authManager.logout(player.getUniqueId());
            player.sendMessage(msg(plugin.getMessage("logout-success")));
            plugin.getMessaging().sendLogoutState(player);
            sendToLimbo(player);
        }
    }

    private class UnregisterCmd extends Command {
        public UnregisterCmd() { super("unregister"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("unregister-not-logged")));
                return;
            }

            if (args.length != 1) {
                player.sendMessage(msg(plugin.getMessage("unregister-invalid-usage")));
                return;
            }

            // The single argument is passed to unregister together with the player, and the result
            // code decides the reply.
            authManager.unregister(player, args[0]).thenAccept(result -> {
                switch (result) {
                    case "success":
                        player.sendMessage(msg(plugin.getMessage("unregister-success")));
                        // The kick runs three seconds later on the proxy scheduler, so the player
                        // has time to read the success message first.
                        plugin.getProxy().getScheduler().schedule(plugin, () -> {
                            player.disconnect(msg(plugin.getMessage("unregister-kick")));
                        }, 3, TimeUnit.SECONDS);
                        break;
                    case "wrong-password":
                        player.sendMessage(msg(plugin.getMessage("unregister-wrong-password")));
                        break;
                    default:
                        player.sendMessage(msg(plugin.getMessage("error-occurred")));
                        break;
                }
            });
        }
    }

    private class TOTPCmd extends Command {
        public TOTPCmd() { super("totp", null, "2fa"); }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(msg("&cPlayers only!"));
                return;
            }

            ProxiedPlayer player = (ProxiedPlayer) sender;

            // A player who gave the right password and waits for their code is let through too.
            if (!authManager.isAuthenticated(player.getUniqueId()) && !authManager.isPendingTOTP(player.getUniqueId())) {
                player.sendMessage(msg(plugin.getMessage("totp-not-logged")));
                return;
            }

            // The whole argument array is passed on to handleTOTPCommand, which deals with the
            // subcommands.
            if (args.length == 0) {
                player.sendMessage(msg(plugin.getMessage("totp-usage")));
                return;
            }

            plugin.handleTOTPCommand(player, args);
        }
    }

    /**
     * Looks up the main server by its configured name, which defaults to "lobby". If no server has
     * that name, the player is not moved and gets no message.
     */
    private void sendToMain(ProxiedPlayer player) {
        String mainServer = plugin.getCfg().getString("main-server", "lobby");
        ServerInfo server = plugin.getProxy().getServerInfo(mainServer);
        if (server != null) player.connect(server);
    }

    /**
     * Looks up the limbo server by its configured name, which defaults to "limbo". Unlike
     * BungeeLoginListener.sendToLimbo, a missing server here leaves the player where they are
     * instead of disconnecting them.
     */
    private void sendToLimbo(ProxiedPlayer player) {
        String limboServer = plugin.getCfg().getString("limbo-server", "limbo");
        ServerInfo server = plugin.getProxy().getServerInfo(limboServer);
        if (server != null) player.connect(server);
    }

    /**
     * Turns ampersand codes into section-sign color codes and then into components. For example,
     * "&cPlayers only!" becomes red text.
     */
    private BaseComponent[] msg(String message) {
        message = ChatColor.translateAlternateColorCodes('&', message);
        return TextComponent.fromLegacyText(message);
    }
}
