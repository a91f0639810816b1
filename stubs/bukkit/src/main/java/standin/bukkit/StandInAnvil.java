// Stand-in for a Bukkit server's anvil window: its three slots, rename text and repair cost.
package standin.bukkit;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInAnvil implements AnvilInventory {

    final String title;
    private final ItemStack[] items;
    volatile String renameText;
    volatile int repairCost;

    StandInAnvil(String title, int size) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    ItemStack getItem(int index) { return items[index]; }
    @Override public String getRenameText() { return renameText; }
    /**
     * Only stored here; a server's anvil sends this cost to the client.
     */
    @Override public void setRepairCost(int levels) { repairCost = levels; }

    /** The anvil as one player has it open. */
    final class View implements InventoryView {
        private final StandInPlayer player;

        View(StandInPlayer player) {
            this.player = player;
        }

        @Override public Inventory getTopInventory() { return StandInAnvil.this; }
        @Override public HumanEntity getPlayer() { return player; }
    }
}
