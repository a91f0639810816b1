// Stand-in for the Bukkit API (org.bukkit.World): a named world with a spawn point.
package org.bukkit;

public interface World {

    String getName();

    Location getSpawnLocation();
}
