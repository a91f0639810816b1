// Stand-in for the Bukkit API (org.bukkit.plugin.messaging.PluginMessageListenerRegistration).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {

    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Messenger is dropped and nulls pass; Bukkit rejects null arguments.
     */
    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel, PluginMessageListener listener) {
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public Plugin getPlugin() { return plugin; }
    public String getChannel() { return channel; }
    public PluginMessageListener getListener() { return listener; }
}
