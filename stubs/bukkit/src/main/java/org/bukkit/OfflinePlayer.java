// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): a player known by name and UUID.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /** Null for a UUID the server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
