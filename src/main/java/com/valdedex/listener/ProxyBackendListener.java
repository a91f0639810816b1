/*
 * Reads each proxy message as action, UUID and token, drops it when unreadable or when the token
 * does not match the configured one, then acts on the player by UUID. AUTH creates the session and
 * finishes login through AuthManager and PlayerListener; LOGOUT drops the session and holds the
 * player again.
 */
package com.valdedex.listener;

import com.valdedex.ValdeDex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Takes the proxy's valdedex:state messages: three UTF strings, action (AUTH or LOGOUT), player
 * UUID and access token. A message whose token differs from proxy.access-token is ignored.
 */
public class ProxyBackendListener implements PluginMessageListener {

    private final ValdeDex plugin;

    public ProxyBackendListener(ValdeDex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player carrier, byte[] message) {
        String action;
        UUID uuid;
        String token;
        // A message cut short throws EOFException and a malformed UUID throws
        // IllegalArgumentException; either way the message is dropped without a log line.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            action = in.readUTF();
            uuid = UUID.fromString(in.readUTF());
            token = in.readUTF();
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        // The token is checked before either action, so a mismatch is only logged and changes no
        // state.
        if (!token.equals(plugin.getConfig().getString("proxy.access-token", "CHANGE_ME"))) {
            plugin.getLoggerUtil().log("PROXY MESSAGE WITH WRONG TOKEN: " + action + " " + uuid);
            return;
        }
        Player player = plugin.getServer().getPlayer(uuid);
        if (action.equals("AUTH")) {
            // An offline player or one who already has a session is skipped, so a repeated AUTH
            // does nothing.
            if (player == null || plugin.getAuthManager().isAuthenticated(player)) return;
            plugin.getSessionManager().createSession(player);
            plugin.getTitleManager().showSuccessTitle(player);
            plugin.getAuthManager().completeAuthentication(player);
            // With isLogin true the player returns to where they joined, or to the set spawn when
            // spawn.teleport-on-join is on.
            plugin.getPlayerListener().returnToSavedLocation(player, true);
            plugin.getLoggerUtil().log("PROXY AUTH: " + player.getName() + " (" + uuid + ")");
        } else if (action.equals("LOGOUT")) {
            // The session is dropped even when the player is not on this server; only an online
            // player is held again.
            plugin.getSessionManager().invalidateSession(uuid);
            if (player != null) plugin.getPlayerListener().holdPlayer(player);
            plugin.getLoggerUtil().log("PROXY LOGOUT: " + uuid);
        }
    }
}
