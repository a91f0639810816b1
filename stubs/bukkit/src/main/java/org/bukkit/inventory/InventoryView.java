// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): a window a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
