// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): an item type with its name and lore.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final org.bukkit.Material type;
    private Meta meta = new Meta();

    public ItemStack(org.bukkit.Material type) {
        this.type = type;
    }

    public org.bukkit.Material getType() {
        return type;
    }

    /** A copy: changes show only once given back through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Never null here, while Bukkit gives null for air.
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).copy();
        // Always true here, while Bukkit returns false for meta unsuited to the type.
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { this.displayName = name; }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        Meta copy() {
            Meta m = new Meta();
            m.displayName = displayName;
            m.setLore(lore);
            return m;
        }
    }
}
