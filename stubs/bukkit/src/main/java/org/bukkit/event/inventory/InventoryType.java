// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): window kinds and their slot counts.
package org.bukkit.event.inventory;

public enum InventoryType {
    ANVIL(3);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }
}
