/*
 * Sends authentication and logout notices from the proxy to the backend server a player is
 * currently on, over one fixed plugin-message channel. registerChannel must register that channel
 * with the proxy. Each payload is three writeUTF strings in this order: the action word, the
 * player UUID and the configured access token.
 */
package com.valdedex.velocity.manager;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VelocityMessagingManager {

    public static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("valdedex:state");

    private final ProxyServer proxy;
    private final String accessToken;

    public VelocityMessagingManager(ProxyServer proxy, String accessToken) {
        this.proxy = proxy;
        this.accessToken = accessToken;
    }

    public void sendAuthState(Player player) {
        // A player not connected to any server gets nothing sent.
        player.getCurrentServer().ifPresent(server -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // writeUTF puts a two-byte length before each string, so the backend must read the
                // same three fields in the same order.
                out.writeUTF("AUTH");
                out.writeUTF(player.getUniqueId().toString());
                out.writeUTF(accessToken);
                server.sendPluginMessage(CHANNEL, bytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void sendLogoutState(Player player) {
        player.getCurrentServer().ifPresent(server -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF("LOGOUT");
                out.writeUTF(player.getUniqueId().toString());
                out.writeUTF(accessToken);
                server.sendPluginMessage(CHANNEL, bytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void registerChannel() {
        proxy.getChannelRegistrar().register(CHANNEL);
    }
}
