// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Null when no plug-in of that name is loaded. */
    Plugin getPlugin(String name);

    /** Every @EventHandler method of listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
