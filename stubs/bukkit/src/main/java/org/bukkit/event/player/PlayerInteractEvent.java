// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent): a click on a block or the air.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private boolean cancel;

    public PlayerInteractEvent(Player who) {
        super(who);
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
