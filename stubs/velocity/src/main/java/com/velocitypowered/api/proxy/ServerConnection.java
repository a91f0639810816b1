// Stand-in for the Velocity API: a player's connection to the server they are on.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection {

    ServerInfo getServerInfo();

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
