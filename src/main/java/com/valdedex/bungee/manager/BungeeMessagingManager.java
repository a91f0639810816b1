package com.valdedex.bungee.manager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Envoie les messages d'état d'authentification au serveur backend courant via Plugin Message.
 */
public class BungeeMessagingManager {

    public static final String CHANNEL = "valdedex:state";

    private final Plugin plugin;
    private final String accessToken;

    public BungeeMessagingManager(Plugin plugin, String accessToken) {
        this.plugin = plugin;
        this.accessToken = accessToken;
    }

    /**
     * Indique au backend courant que le joueur est authentifié sur le proxy.
     */
    public void sendAuthState(ProxiedPlayer player) {
        // With no current backend server, nothing is sent and the state is not queued.
        if (player.getServer() == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Payload is three writeUTF strings in order: action, UUID text, access token. The
            // backend must read them in the same order.
            out.writeUTF("AUTH");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(accessToken);
            // The channel must already be registered through registerChannel for the backend to
            // receive this.
            player.getServer().sendData(CHANNEL, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indique au backend courant que le joueur s'est déconnecté.
     */
    public void sendLogoutState(ProxiedPlayer player) {
        if (player.getServer() == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("LOGOUT");
            out.writeUTF(player.getUniqueId().toString());
            out.writeUTF(accessToken);
            player.getServer().sendData(CHANNEL, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Enregistre le canal de messagerie. */
    public void registerChannel() {
        plugin.getProxy().registerChannel(CHANNEL);
    }
}
