// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): game mode and open windows.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity, InventoryHolder {

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    InventoryView openInventory(Inventory inventory);

    /** Fires InventoryCloseEvent for the open window, if any. */
    void closeInventory();
}
