/*
 * Registers the proxy's player commands for logging in, registering, changing password, logging
 * out, unregistering and TOTP management, each as a SimpleCommand inner class that shares the
 * plugin, proxy, auth manager and login listener held here. Each command first rejects non-player
 * sources, then checks the player's authentication state and argument count, and then hands off to
 * the auth manager. The auth manager's asynchronous string result is switched on to pick a
 * configured message. A successful login or registration cancels the listener's reminder, shows a
 * title and chat lines, and half a second later moves the player to the main server through the
 * login listener, while logout sends the player back to the limbo server.
 */
package com.valdedex.velocity.listener;

import com.valdedex.core.util.HashUtil;
import com.valdedex.velocity.ValdeDexVelocity;
import com.valdedex.velocity.manager.VelocityAuthManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

public class VelocityCommandListener {

    private final ValdeDexVelocity plugin;
    private final ProxyServer proxy;
    private final VelocityAuthManager authManager;
    /**
     * Used both to cancel a player's reminder after a successful login or registration and to
     * perform the move to the main server.
     */
    private final VelocityLoginListener loginListener;

    public VelocityCommandListener(ValdeDexVelocity plugin, ProxyServer proxy, VelocityAuthManager authManager, VelocityLoginListener loginListener) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.authManager = authManager;
        this.loginListener = loginListener;
    }

    /**
     * Each call builds new command instances; the aliases after the handler are extra names for
     * the same command, so "/l pw" and "/login pw" behave the same.
     */
    public void registerCommands() {
        proxy.getCommandManager().register("login", new LoginCommand(), "l", "log");
        proxy.getCommandManager().register("register", new RegisterCommand(), "r", "reg");
        proxy.getCommandManager().register("changepassword", new ChangePasswordCommand(), "chpass");
        proxy.getCommandManager().register("logout", new LogoutCommand());
        proxy.getCommandManager().register("unregister", new UnregisterCommand());
        proxy.getCommandManager().register("totp", new TOTPCommand(), "2fa");
    }

    /**
     * Login is accepted only on the limbo server and only for a player who is not yet
     * authenticated.
     */
    private class LoginCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            Player player = (Player) source;
            // Falls back to "limbo" when the key is missing; sendToLimbo reads the same key with
            // the same default, so both agree on the server name.
            String limboServer = plugin.getVelocityConfig().getString("limbo-server", "limbo");
            // A player with no current server yields an empty Optional and so counts as not on
            // limbo.
            boolean onLimbo = player.getCurrentServer()
                .map(s -> s.getServerInfo().getName().equals(limboServer))
                .orElse(false);

            // Being on any other server is treated as already logged in and gets the same message
            // as an authenticated player.
            if (!onLimbo) {
                player.sendMessage(color(plugin.getMessage("login-already")));
                return;
            }

            if (authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("login-already")));
                return;
            }

            String[] args = inv.arguments();
            if (args.length != 1) {
                player.sendMessage(color(plugin.getMessage("login-invalid-usage")));
                return;
            }

            // Prefixed results carry a value after the colon, and split(":")[1] takes the text
            // between the first and second colon; for example "wrong-password:2" puts 2 into
            // %attempts_left%.
            authManager.login(player, args[0]).thenAccept(result -> {
                switch (result) {
                    case "success" -> {
                        loginListener.cancelReminder(player.getUniqueId());
                        showSuccessTitle(player, false);
                        // The move runs on the proxy scheduler 500 ms after success, so the title
                        // and chat lines are sent before the server switch starts.
                        proxy.getScheduler().buildTask(plugin, () -> sendToMain(player))
                            .delay(500, TimeUnit.MILLISECONDS).schedule();
                    }
                    case "totp-required" -> player.sendMessage(color(plugin.getMessage("totp-required")));
                    case "not-registered" -> player.sendMessage(color(plugin.getMessage("login-not-registered")));
                    case "kicked" -> player.disconnect(color(plugin.getMessage("too-many-attempts")));
                    // A result that matches neither a fixed case nor one of the three prefixes
                    // sends nothing to the player.
                    default -> {
                        if (result.startsWith("wrong-password:")) {
                            player.sendMessage(color(plugin.getMessage("login-wrong-password").replace("%attempts_left%", result.split(":")[1])));
                        } else if (result.startsWith("account-locked:")) {
                            player.sendMessage(color(plugin.getMessage("login-account-locked").replace("%time%", result.split(":")[1])));
                        } else if (result.startsWith("ip-banned:")) {
                            player.sendMessage(color(plugin.getMessage("login-ip-banned").replace("%time%", result.split(":")[1])));
                        }
                    }
                }
            });
        }
    }

    private class RegisterCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            Player player = (Player) source;
            if (authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("register-already")));
                return;
            }

            // When confirmation is on (the default), exactly two arguments are required; otherwise
            // exactly one.
            boolean confirm = plugin.getVelocityConfig().getBoolean("main.register-confirm-password", true);
            String[] args = inv.arguments();

            // For example, with confirmation on, "/register pw" has one argument, which is not 2,
            // so the usage message is sent and nothing is checked against the database.
            if (args.length == 0 || (confirm && args.length != 2) || (!confirm && args.length != 1)) {
                player.sendMessage(color(plugin.getMessage("register-usage")));
                return;
            }

            String password = args[0];
            // Without confirmation the password is compared with itself, so the manager cannot
            // return a mismatch for that reason.
            String confirmPassword = confirm ? args[1] : password;

            String ip = player.getRemoteAddress().getAddress().getHostAddress();
            long validTime = plugin.getVelocityConfig().getLong("main.ip-limit-valid-time", 86400000L);
            // A non-positive validity gives a cutoff of 0; otherwise the cutoff is now minus the
            // validity, so the default of 86400000 ms sets it one day back.
            long cutoff = validTime <= 0 ? 0 : System.currentTimeMillis() - validTime;
            int ipLimit = plugin.getVelocityConfig().getInt("main.ip-limit-registrations", 3);

            // The address is hashed before the lookup, so only the hash is passed to the database
            // call.
            plugin.getDb().countIPRegistrations(HashUtil.hashIP(ip), cutoff).thenAccept(count -> {
                // With the default limit of 3, a count of 3 already refuses registration; only a
                // message is sent here and the player stays connected.
                if (count >= ipLimit) {
                    player.sendMessage(color(plugin.getMessage("ip-limit-kick")));
                    return;
                }

                authManager.register(player, password, confirmPassword).thenAccept(result -> {
                    switch (result) {
                        case "success" -> {
                            loginListener.cancelReminder(player.getUniqueId());
                            showSuccessTitle(player, true);
                            proxy.getScheduler().buildTask(plugin, () -> sendToMain(player))
                                .delay(500, TimeUnit.MILLISECONDS).schedule();
                        }
                        case "already-registered" ->
                            player.sendMessage(color(plugin.getMessage("register-already")));
                        case "password-mismatch" ->
                            player.sendMessage(color(plugin.getMessage("register-mismatch")));
                        // The 6 and 32 defaults only fill the %min% and %max% placeholders in the
                        // message; the length check itself happens inside the auth manager.
                        case "password-length" ->
                            player.sendMessage(color(plugin.getMessage("register-length")
                                .replace("%min%", String.valueOf(plugin.getVelocityConfig().getInt("main.min-password-length", 6)))
                                .replace("%max%", String.valueOf(plugin.getVelocityConfig().getInt("main.max-password-length", 32)))));
                        default ->
                            player.sendMessage(color(plugin.getMessage("error-occurred")));
                    }
                });
            });
        }
    }

    private class ChangePasswordCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            // Changing a password requires an authenticated session, unlike login and register,
            // which require the opposite.
            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("changepassword-not-logged")));
                return;
            }

            String[] args = inv.arguments();
            if (args.length != 2) {
                player.sendMessage(color(plugin.getMessage("changepassword-invalid-usage")));
                return;
            }

            // The two arguments are passed to the manager in the order they were typed.
            authManager.changePassword(player, args[0], args[1]).thenAccept(result -> {
                switch (result) {
                    case "success" -> player.sendMessage(color(plugin.getMessage("changepassword-success")));
                    case "wrong-password" -> player.sendMessage(color(plugin.getMessage("changepassword-wrong-password")));
                    // Unlike the register length message, this one has no placeholders filled in.
                    case "password-length" -> player.sendMessage(color(plugin.getMessage("changepassword-length")));
                    default -> player.sendMessage(color(plugin.getMessage("error-occurred")));
                }
            });
        }
    }

    private class LogoutCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("logout-not-logged")));
                return;
            }

            // The session is ended before the move to limbo, and the backend they leave is told so
            // that it ends their session there. If no server with the limbo name is registered, the
            // player is logged out but stays where they are.
            authManager.logout(player.getUniqueId());
            player.sendMessage(color(plugin.getMessage("logout-success")));
            plugin.getMessaging().sendLogoutState(player);
            sendToLimbo(player);
        }
    }

    private class UnregisterCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            if (!authManager.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("unregister-not-logged")));
                return;
            }

            String[] args = inv.arguments();
            if (args.length != 1) {
                player.sendMessage(color(plugin.getMessage("unregister-invalid-usage")));
                return;
            }

            // Unregistering also needs the current password as its only argument.
            authManager.unregister(player, args[0]).thenAccept(result -> {
                switch (result) {
                    case "success" -> {
                        player.sendMessage(color(plugin.getMessage("unregister-success")));
                        // The success message is sent first and the disconnect is scheduled 3
                        // seconds later, so the player is removed through the scheduler rather
                        // than at once.
                        proxy.getScheduler().buildTask(plugin, () -> player.disconnect(color(plugin.getMessage("unregister-kick"))))
                            .delay(3, TimeUnit.SECONDS).schedule();
                    }
                    case "wrong-password" ->
                        player.sendMessage(color(plugin.getMessage("unregister-wrong-password")));
                    default ->
                        player.sendMessage(color(plugin.getMessage("error-occurred")));
                }
            });
        }
    }

    private class TOTPCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            if (!(source instanceof Player player)) {
                source.sendMessage(color("&cOnly players can use this!"));
                return;
            }

            // TOTP management needs an authenticated session, or a right password that waits for
            // its code. Arguments are passed through unchanged, and only an empty argument list is
            // rejected here.
            if (!authManager.isAuthenticated(player.getUniqueId()) && !authManager.isPendingTOTP(player.getUniqueId())) {
                player.sendMessage(color(plugin.getMessage("totp-not-logged")));
                return;
            }

            String[] args = inv.arguments();
            if (args.length == 0) {
                player.sendMessage(color(plugin.getMessage("totp-usage")));
                return;
            }

            // Authentication, pending-TOTP and argument checks are done above; everything else
            // about the subcommand is left to the plugin.
            plugin.handleTOTPCommand(player, args);
        }
    }

    /**
     * Delegates so that this class and the login listener use the same path to the main server.
     */
    private void sendToMain(Player player) {
        loginListener.sendToMain(player);
    }

    private void sendToLimbo(Player player) {
        String limboServer = plugin.getVelocityConfig().getString("limbo-server", "limbo");
        // The connection result is not observed, so a failed move is neither retried nor reported
        // to the player.
        proxy.getServer(limboServer).ifPresent(server -> player.createConnectionRequest(server).fireAndForget());
    }

    private void showSuccessTitle(Player player, boolean isRegister) {
        // Login titles use the "success" section and registration titles use "register-success",
        // with ".title", ".subtitle" and timing keys appended.
        String titleKey = isRegister ? "register-success" : "success";

        // Missing config values fall back to the given defaults, and %player% is replaced with the
        // username in both title and subtitle.
        String titleText = plugin.getTitleConfig(titleKey + ".title", "&a&lHi %player%").replace("%player%", player.getUsername());
        String subtitleText = plugin.getTitleConfig(titleKey + ".subtitle", isRegister ? "&aRegistered" : "&aLogged").replace("%player%", player.getUsername());
        // The defaults of 30, 100 and 30 ticks become 1.5 s fade-in, 5 s stay and 1.5 s fade-out
        // after the multiplication below.
        int fadeIn = plugin.getTitleConfigInt(titleKey + ".fadeIn", 30);
        int stay = plugin.getTitleConfigInt(titleKey + ".stay", 100);
        int fadeOut = plugin.getTitleConfigInt(titleKey + ".fadeOut", 30);

        // Title timings are configured in ticks (50 ms each)
        player.showTitle(Title.title(
                color(titleText),
                color(subtitleText),
                Title.Times.times(
                        Duration.ofMillis(fadeIn * 50L),
                        Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L)
                )
        ));

        // The chat key for login is "login-success", which differs from the title section name
        // "success" used above.
        String msgKey = isRegister ? "register-success" : "login-success";
        String chatMsg = plugin.getRawMessage(msgKey);
        // A null or empty raw message sends no chat lines; otherwise each newline-separated part
        // goes out as its own message.
        if (chatMsg != null && !chatMsg.isEmpty()) {
            for (String line : chatMsg.split("\n")) {
                player.sendMessage(color(line));
            }
        }
    }

    /**
     * Converts ampersand color codes such as "&a" into an Adventure component, so every message
     * here, configured or hard-coded, uses the ampersand form.
     */
    private Component color(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }
}
