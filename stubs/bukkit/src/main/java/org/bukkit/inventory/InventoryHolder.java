// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder): whatever owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
