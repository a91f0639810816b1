// Stand-in for the Bukkit API (org.bukkit.inventory.AnvilInventory): slots 0 and 1 in, 2 the result.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {

    /** The text typed into the rename field; null before any typing. */
    String getRenameText();

    void setRepairCost(int levels);
}
