// Stand-in for the Bukkit API (org.bukkit.Server): the members the plug-in and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Logger getLogger();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    /** An online player whose name is the given one or, failing that, starts with it. */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    /** Loads the named world, creating it when it does not exist. */
    World createWorld(WorldCreator creator);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Messenger getMessenger();

    /** A command declared in plugin.yml, by name or alias; null for an undeclared one. */
    PluginCommand getPluginCommand(String name);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
