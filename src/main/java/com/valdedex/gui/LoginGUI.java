package com.valdedex.gui;

import com.valdedex.ValdeDex;
import com.valdedex.util.ColorUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Anvil input window that lets players authenticate by typing
 * their password directly, instead of running /login or /register commands.
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>GUI opens → anvil's first slot has a PAPER item the player renames</li>
 *   <li>{@link PrepareAnvilEvent} caches the typed text in {@link #lastTyped} and sets the output
 *       to BARRIER (empty input) or LIME_DYE (ready to confirm)</li>
 *   <li>Player clicks slot 2 → {@link InventoryClickEvent} cancels the default pickup and lands here</li>
 *   <li>{@link #processGuiAuth} checks registration and delegates to {@code AuthManager.login() / register()}</li>
 *   <li>The GUI reopens on wrong password or errors; a submitted close is tracked in {@link #submitted}
 *       so the close event doesn't re-open it</li>
 * </ol>
 *
 * <h3>State tracking</h3>
 * {@link #inGui}, {@link #submitted} and {@link #lastTyped} use concurrent collections.
 */


public class LoginGUI implements Listener {

    private final ValdeDex plugin;
    /**
     * Only players in inGui have their anvil events handled by the three listeners below.
     */
    private final Set<UUID> inGui    = ConcurrentHashMap.newKeySet();
    private final Set<UUID> submitted = ConcurrentHashMap.newKeySet();

    /**
     * Tracks the last text the player typed in the anvil for each player.
     *
     * Updated on every PrepareAnvilEvent and read when the output slot is clicked.
     */

    private final Map<UUID, String> lastTyped = new ConcurrentHashMap<>();

    public LoginGUI(ValdeDex plugin) {
        this.plugin = plugin;
    }

    /** Returns whether the GUI feature is enabled via {@code gui.enabled} in config. */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("gui.enabled", false);
    }

    /**
     * Opens an anvil GUI for the player.
     *
     * <p>Registers the player in {@link #inGui} so the event handlers
     * treat their anvil interactions as authentication events rather than normal item usage.
     *
     * @param player     the player to show the GUI to
     * @param registered {@code true} → login title; {@code false} → register title
     */
    public void openFor(Player player, boolean registered) {
        if (!isEnabled()) return;
        inGui.add(player.getUniqueId());
        // Clears text from any earlier window so it cannot be submitted without being typed again.
        lastTyped.remove(player.getUniqueId());
        submitted.remove(player.getUniqueId());

        String title = registered
                ? ColorUtil.colorize(plugin.getConfig().getString("gui.login-title",    "&8Login"))
                : ColorUtil.colorize(plugin.getConfig().getString("gui.register-title", "&8Register"));

        // The cast holds because the inventory is created with type ANVIL.
        AnvilInventory anvil = (AnvilInventory) Bukkit.createInventory(player, InventoryType.ANVIL, title);

        // Place a paper in the input slot - renaming it is how the password is typed
        ItemStack input = new ItemStack(Material.PAPER);
        ItemMeta  meta  = input.getItemMeta();
        if (meta != null) {
            // The rename field starts from the item's name, so an empty name leaves only what the
            // player types.
            meta.setDisplayName("");
            meta.setLore(Arrays.asList(
                    ColorUtil.colorize("&7Type your password above"),
                    ColorUtil.colorize("&7then click the &agreen button")
            ));
            input.setItemMeta(meta);
        }
        // Slot 0 is the anvil's first input slot.
        anvil.setItem(0, input);
        player.openInventory(anvil);
    }

    /**
     * Fires every time the anvil output slot updates (i.e. on every keystroke while renaming).
     *
     * <p>Caches the typed text and sets the output to BARRIER when empty
     * or LIME_DYE when there is something to confirm.
     */
    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent event) {
        if (!(event.getView().getPlayer() instanceof Player)) return;
        Player player = (Player) event.getView().getPlayer();
        UUID   uuid   = player.getUniqueId();
        if (!inGui.contains(uuid)) return;

        String typed = event.getInventory().getRenameText();
        // A null rename text counts as no input.
        if (typed == null) typed = "";

        lastTyped.put(uuid, typed);
        // BARRIER signals "no input yet" visually; LIME_DYE means ready to confirm.
        ItemStack result = new ItemStack(typed.isEmpty() ? Material.BARRIER : Material.LIME_DYE);
        ItemMeta  meta   = result.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(typed.isEmpty()
                    ? ColorUtil.colorize("&cType a password first")
                    : ColorUtil.colorize("&aClick to confirm"));
            result.setItemMeta(meta);
        }
        event.setResult(result);
        // A cost of zero means no level cost is shown for the result.
        event.getInventory().setRepairCost(0);
    }

    /**
     * Handles the player's click in the anvil window.
     *
     * <p>Always cancels the event so vanilla anvil slot logic (item transfer,
     * XP cost swap) never runs. Only slot 2 (the result slot) triggers authentication;
     * all other clicks are silently ignored.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID   uuid   = player.getUniqueId();
        if (!inGui.contains(uuid)) return;

        // Cancel every click inside the anvil window unconditionally.
        event.setCancelled(true);

        // Only the output slot (2) triggers authentication.
        if (event.getRawSlot() != 2) return;

        // Use the password typed by the player, or the empty string to trigger "required".
        // lastTyped is filled for each keystroke by onAnvilPrepare,
        // so we don't need to read event.getInventory().getRenameText() here.
        String password = lastTyped.getOrDefault(uuid, "");
        // An empty submission keeps the window open and sends nothing to authentication.
        if (password.isEmpty()) {
            player.sendMessage(ColorUtil.colorize("&cPlease type your password first!"));
            return;
        }

        // Mark as submitted BEFORE closing so onInventoryClose doesn't re-open the GUI
        submitted.add(uuid);
        // Removing the player from inGui before closeInventory() means the close handler returns
        // at its first check and schedules no reopen.
        inGui.remove(uuid);
        lastTyped.remove(uuid);
        player.closeInventory();

        // Authentication runs one tick later, after the close has been handled. The player may
        // have left by then.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            processGuiAuth(player, password);
        }, 1L);
    }

    /**
     * Handles the anvil window being closed.
     *
     * <p>If the close was caused by a submission (found in {@link #submitted})
     * it is a no-op... authentication is already in progress.
     * For any other close reason the GUI is reopened after 1 second,
     * but only if the player is still online and still unauthenticated.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        if (!inGui.contains(uuid)) return;

        // If the GUI was closed due to submission, don't reopen it
        if (submitted.remove(uuid)) return;

        // After this removal, clicks made while the window is closed are no longer intercepted.
        inGui.remove(uuid);

        // Reopen GUI after 1 second - cancel if player is authenticated
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || plugin.getAuthManager().isAuthenticated(player)) return;
            // The future may complete off the main thread, so openFor is moved back onto it with
            // runTask. Online and authentication state are checked again because they may have
            // changed while waiting.
            plugin.getAuthManager().isRegistered(uuid).thenAccept(registered ->
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (player.isOnline() && !plugin.getAuthManager().isAuthenticated(player)) {
                            openFor(player, registered);
                        }
                    })
            );
        }, 20L);
    }

    /**
     * Routes the typed password to {@code AuthManager.register} or {@code login}
     * depending on whether the player is registered.
     *
     * <p>Both paths use the plugin scheduler to execute callbacks on the
     * main thread, since Bukkit API calls ({@code sendMessage},
     * {@code openInventory}) must happen there.
     *
     * @param password the password string typed in the anvil
     */
    private void processGuiAuth(Player player, String password) {
        // Each asynchronous result goes back to the main thread before the player is touched, and
        // isOnline is checked at every hop.
        plugin.getAuthManager().isRegistered(player.getUniqueId()).thenAccept(registered ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (registered) {
                        plugin.getAuthManager().login(player, password)
                                .thenAccept(result -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    if (player.isOnline()) handleLoginResult(player, result);
                                }));
                    } else {
                        // The single anvil field gives no separate confirmation, so the same text
                        // is passed as both password and confirmation.
                        plugin.getAuthManager().register(player, password, password)
                                .thenAccept(result -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    if (player.isOnline()) handleRegisterResult(player, result);
                                }));
                    }
                })
        );
    }

    /**
     * Dispatches the result returned by {@code AuthManager.login()}.
     *
     * <p>On wrong password, the GUI is reopened via {@link #openFor}
     * so the player can try again without rejoining.
     *
     * @param player the player who attempted to log in
     * @param result the result code string returned by {@code AuthManager.login()}
     */
    private void handleLoginResult(Player player, String result) {
        switch (result) {
            case "success":
                plugin.getTitleManager().stopReminder(player.getUniqueId());
                plugin.getBossBarManager().removeBossBar(player);
                plugin.getTitleManager().showSuccessTitle(player);
                player.sendMessage(msg("messages.login-success"));
                plugin.getAuthManager().completeAuthentication(player);
                // Invulnerable for 100 ticks, which is 5 seconds at 20 ticks per second.
                player.setInvulnerable(true);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) player.setInvulnerable(false);
                }, 100L);
                plugin.getPlayerListener().returnToSavedLocation(player, true);
                break;
            case "not-registered":
                player.sendMessage(msg("messages.login-not-registered"));
                openFor(player, false);
                break;
            // The GUI is not reopened.
            case "kicked":
                // Player was already kicked; nothing more to do
                break;
            default:
                // "wrong-password:N" - reopen the GUI so the player can try again
                if (result.startsWith("wrong-password:")) {
                    // For example, "wrong-password:3" splits to "3", which fills %attempts_left%.
                    player.sendMessage(msg("messages.login-wrong-password").replace("%attempts_left%", result.split(":")[1]));
                    openFor(player, true);
                } else if (result.startsWith("account-locked:")) {
                    // The GUI is not reopened while the account is locked.
                    player.sendMessage(msg("messages.login-account-locked").replace("%time%", result.split(":")[1]));
                } else if (result.startsWith("ip-banned:")) {
                    // IP lockout - the GUI is not reopened
                    player.sendMessage(msg("messages.login-ip-banned").replace("%time%", result.split(":")[1]));
                }
                break;
        }
    }

    /**
     * Dispatches the result returned by {@code AuthManager.register()}.
     *
     * <p>Same logic as {@link #handleLoginResult} but for the registration
     * path: on success the player is authenticated and sent back to their saved
     * location;  on any error (already registered, password length, etc.)
     * the GUI is reopened for another attempt.
     *
     * @param player the player who attempted to register
     * @param result the result code string returned by {@code AuthManager.register()}
     */
    private void handleRegisterResult(Player player, String result) {
        switch (result) {
            case "success":
                player.sendMessage(msg("messages.register-success"));
                plugin.getAuthManager().completeAuthentication(player);
                plugin.getBossBarManager().removeBossBar(player);
                player.setInvulnerable(true);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) player.setInvulnerable(false);
                }, 100L);
                plugin.getPlayerListener().returnToSavedLocation(player, false);
                break;
            case "already-registered":
                player.sendMessage(msg("messages.register-already"));
                // The account exists, so the reopened window uses the login title.
                openFor(player, true);
                break;
            case "password-length":
                player.sendMessage(msg("messages.register-length")
                        .replace("%min%", String.valueOf(plugin.getConfig().getInt("main.min-password-length", 6)))
                        .replace("%max%", String.valueOf(plugin.getConfig().getInt("main.max-password-length", 32))));
                openFor(player, false);
                break;
            default:
                // Any unlisted result code reopens the register window.
                player.sendMessage(msg("messages.error-occurred"));
                openFor(player, false);
                break;
        }
    }

    /**
     * Removes all tracked state for the player.
     *
     * <p>Prevents stale UUIDs from accumulating in {@link #inGui}, {@link #submitted}
     * or {@link #lastTyped}.
     *
     * @param uuid the UUID of the player whose state should be cleared
     */
    public void cleanup(UUID uuid) {
        // Removing a UUID that is not tracked does nothing.
        inGui.remove(uuid);
        submitted.remove(uuid);
        lastTyped.remove(uuid);
    }

    private String msg(String key) {
        // A missing message key falls back to the key itself, so the path is shown to the player.
        return ColorUtil.colorize(plugin.getMessagesConfig().getString(key, key));
    }
}
