// Stand-in for a Bukkit server's player: prints what the player sees, as "[Name] ...".
package standin.bukkit;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer implements Player {

    private final StandInBukkit server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    volatile boolean online = true;
    /** False from the moment they leave: the quit event still sees them online, but they see nothing more. */
    volatile boolean connected = true;
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile boolean allowFlight;
    volatile boolean flying;
    private volatile boolean invulnerable;
    volatile StandInAnvil.View openView;

    StandInPlayer(StandInBukkit server, String name, UUID uuid, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = location;
    }

    /** One line of what the player sees; nothing once they have left. */
    void show(String text) {
        if (!online || !connected) return;
        for (String line : text.split("\n", -1)) server.print("[" + name + "] " + ChatColor.stripColor(line));
    }

    static String describe(Location l) {
        String world = l.getWorld() == null ? "?" : l.getWorld().getName();
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", world, l.getX(), l.getY(), l.getZ());
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean value) { server.setOp(uuid, value); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(isOp(), permission); }
    boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    /**
     * Spigot refuses to set flying while getAllowFlight() is false and throws
     * IllegalArgumentException, but this stub sets the flag anyway.
     */
    @Override public void setFlying(boolean value) { flying = value; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // Unlike Bukkit, this stub fires no PlayerGameModeChangeEvent, so listeners cannot cancel
        // the change.
        if (mode == gameMode) return;
        gameMode = mode;
        show("gamemode: " + mode);
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) show(message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void resetTitle() {
        // The title goes away; nothing to print
    }

    @Override
    public void playSound(Location soundLocation, Sound sound, float volume, float pitch) {
        // Heard, not seen; nothing to print
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toPlainText(components);
                show(position == ChatMessageType.ACTION_BAR ? "actionbar: " + text : text);
            }
        };
    }

    /** As on Spigot, only the main thread may kick. */
    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            server.getLogger().severe("Asynchronous player kick of " + name);
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (!online) return;
        show("kicked: " + (message == null ? "" : message));
        server.disconnect(this);
    }

    /** Moves the player, closing any window they have open as a server does. */
    @Override
    public boolean teleport(Location to) {
        // Unlike Bukkit, this stub fires no PlayerTeleportEvent, so no listener can cancel or
        // redirect the move.
        if (!online) return false;
        closeInventory();
        location = to.clone();
        show("-> " + describe(to));
        return true;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // Only a StandInAnvil can be opened, and any other Inventory fails this cast with
        // ClassCastException; no InventoryOpenEvent is fired either, whereas Bukkit opens any
        // inventory after that event.
        StandInAnvil anvil = (StandInAnvil) inventory;
        openView = anvil.new View(this);
        show("window opened: " + anvil.title);
        return openView;
    }

    @Override
    public void closeInventory() {
        StandInAnvil.View view = openView;
        if (view == null) return;
        server.callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        show("window closed");
    }
}
