// Stand-in for the Bukkit API (org.bukkit.plugin.messaging.PluginMessageListener).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {

    /** A message the proxy sent on channel through player's connection. */
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
