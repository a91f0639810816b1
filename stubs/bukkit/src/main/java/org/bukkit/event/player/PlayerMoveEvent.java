// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerMoveEvent): cancelled, the player is put back at from.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private boolean cancel;
    private final Location from;
    /**
     * Final, with no setTo, while Bukkit lets listeners change the destination.
     */
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
}
