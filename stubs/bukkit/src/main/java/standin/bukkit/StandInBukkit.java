// Stand-in for a Bukkit/Paper server with Floodgate: runs the plug-in jar and takes typed lines.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.api.InstanceHolder;

/**
 * One world, the players who join through typed lines, one plug-in loaded from its jar, and a
 * Floodgate that knows which of them joined as Bedrock. Everything seen is printed to out, one
 * line each, colour codes stripped.
 */
public final class StandInBukkit implements Server, PluginManager, Messenger {

    private static final String CHANNEL = "valdedex:state";

    private final File pluginJar;
    private final File serverFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler;
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final World world = new StandInWorld("world");
    private final Map<String, World> worlds = new ConcurrentHashMap<>(Map.of(world.getName(), world));
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> lastSeen = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredHandler>> handlers = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final AtomicInteger ports = new AtomicInteger(50000);
    private final Plugin floodgate = new FloodgatePlugin();
    private final CommandSender console = new ConsoleSender();
    private volatile Plugin plugin;
    private volatile boolean onlineMode;
    private volatile boolean stopped;

    public StandInBukkit(File pluginJar, File serverFolder, PrintStream out) {
        this.pluginJar = pluginJar;
        this.serverFolder = serverFolder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new LogPrinter());
        scheduler = new StandInScheduler(logger);
    }

    /** args: the plug-in jar and the server folder; then typed lines from stdin until stop. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInBukkit <plugin jar> <server folder>");
            System.exit(2);
        }
        StandInBukkit server = new StandInBukkit(new File(args[0]), new File(args[1]), System.out);
        try {
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) server.line(line);
        server.stop();
        System.exit(0);
    }

    /** Copies the jar into plugins/, loads and enables it. */
    public void start() throws IOException {
        File plugins = new File(serverFolder, "plugins");
        plugins.mkdirs();
        File jar = new File(plugins, pluginJar.getName());
        Files.copy(pluginJar.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // bStats would send its data to its own servers: a new server folder has it turned off
        File bStats = new File(plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        Bukkit.setServer(this);
        InstanceHolder.set(bedrock::contains);
        scheduler.start();
        scheduler.callOnMain(() -> {
            try {
                plugin = loader.loadPlugin(jar);
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Could not load " + jar, e);
            }
            PluginDescriptionFile description = plugin.getDescription();
            description.getCommands().forEach((name, map) -> {
                PluginCommand command = new PluginCommand(name, plugin);
                command.setUsage(map.get("usage") == null ? "" : map.get("usage").toString());
                Object aliases = map.get("aliases");
                List<String> names = new ArrayList<>();
                if (aliases instanceof List) ((List<?>) aliases).forEach(a -> names.add(a.toString()));
                else if (aliases != null) names.add(aliases.toString());
                // Only bare names and aliases are registered; Bukkit also adds a label prefixed
                // with the plug-in's name and a colon, which here gives Unknown command.
                commands.put(name.toLowerCase(Locale.ENGLISH), command);
                names.forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ENGLISH), command));
            });
            description.getPermissionMaps().forEach((name, map) ->
                    permissionDefaults.put(name, String.valueOf(map.get("default")).toLowerCase(Locale.ENGLISH)));
            try {
                loader.enablePlugin(plugin);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disablePlugin();
            }
        });
    }

    /** One typed line, as the README lists them; returns once the server has taken it in. */
    public void line(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.trim().isEmpty() ? new String[0] : rest.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(args);
                case "quit" -> onMain(() -> disconnect(online(rest.trim())));
                case "console" -> onMain(() -> consoleCommand(rest.trim()));
                case "tab" -> onMain(() -> tab(rest));
                case "anvil" -> onMain(() -> anvil(online(args[0]), rest.trim().substring(args[0].length()).trim()));
                case "click" -> onMain(() -> callEvent(new InventoryClickEvent(view(online(args[0])), Integer.parseInt(args[1]))));
                case "close" -> onMain(() -> view(online(args[0])).getPlayer().closeInventory());
                case "move" -> onMain(() -> move(online(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])));
                case "interact" -> onMain(() -> interact(online(args[0])));
                case "damage" -> onMain(() -> damage(online(args[0])));
                case "message" -> onMain(() -> pluginMessage(online(args[0]), Arrays.copyOfRange(args, 1, args.length)));
                case "online-mode" -> onlineMode = Boolean.parseBoolean(rest.trim());
                case "wait" -> Thread.sleep(Long.parseLong(rest.trim()));
                case "stop" -> stop();
                default -> typed(online(words[0]), rest);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("[host] missing or wrong arguments: " + line);
        } catch (RuntimeException e) {
            print("[host] " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /** Disables the plug-in; the players still online are disconnected. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        onMain(() -> {
            disablePlugin();
            for (StandInPlayer p : players) {
                p.show("kicked: Server closed");
                p.online = false;
            }
            players.clear();
        });
        scheduler.shutdown();
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private void onMain(Runnable work) {
        scheduler.callOnMain(work);
    }

    private void disablePlugin() {
        if (plugin == null) return;
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        handlers.clear();
        incoming.clear();
    }

    // ---- players ----

    private StandInPlayer online(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        // A Bedrock player is typed without Floodgate's "." prefix.
        if (p == null) p = (StandInPlayer) getPlayerExact("." + name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static UUID uuidFor(String name, boolean premium) {
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (!premium) return offline;
        // What Mojang would answer, fixed per name: the same bits made a version-4 UUID
        return new UUID((offline.getMostSignificantBits() & ~0xF000L) | 0x4000L, offline.getLeastSignificantBits());
    }

    /** join name ip [premium|bedrock]: the pre-login event runs here, off the main thread. */
    private void join(String[] args) {
        if (args.length < 2 || !args[1].matches("[0-9.]+|[0-9a-fA-F:]+")) {
            throw new IllegalArgumentException("usage: join <name> <ip address> [premium|bedrock]");
        }
        String kind = args.length > 2 ? args[2] : "";
        // bedrock: joined through Floodgate, which gives the name its "." prefix and a UUID built
        // from the Xbox id (version 0).
        String name = kind.equals("bedrock") ? "." + args[0] : args[0];
        InetAddress ip;
        try {
            ip = InetAddress.getByName(args[1]);
        } catch (IOException e) {
            throw new IllegalArgumentException("not an IP address: " + args[1]);
        }
        UUID uuid = kind.equals("bedrock") ? new UUID(0, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))
                .getLeastSignificantBits() & 0xFFFFFFFFFFFFL) : uuidFor(name, onlineMode || kind.equals("premium"));
        if (kind.equals("bedrock")) bedrock.add(uuid);
        // A client connects after the tick in progress, so a kick being handled there is over.
        onMain(() -> { });
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, ip, uuid);
        callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            if (getPlayer(uuid) == null) bedrock.remove(uuid);
            print("[" + name + "] refused: " + ChatColor.stripColor(preLogin.getKickMessage()));
            return;
        }
        // No PlayerLoginEvent fires between pre-login and join here, though a Bukkit server fires
        // one on the main thread.
        onMain(() -> {
            StandInPlayer old = (StandInPlayer) getPlayer(uuid);
            if (old != null) old.kickPlayer("You logged in from another location");
            if (kind.equals("bedrock")) bedrock.add(uuid);
            StandInPlayer seen = lastSeen.get(uuid);
            StandInPlayer p = new StandInPlayer(this, name, uuid, new InetSocketAddress(ip, ports.incrementAndGet()),
                    seen != null ? seen.location : world.getSpawnLocation());
            if (seen != null) {
                p.gameMode = seen.gameMode;
                p.allowFlight = seen.allowFlight;
                p.flying = seen.flying;
            }
            players.add(p);
            lastSeen.put(uuid, p);
            callEvent(new PlayerJoinEvent(p));
            // The join line is fixed text, where Bukkit prints the event's join message, which a
            // handler may change or clear.
            if (p.online) players.forEach(o -> o.show(name + " joined the game"));
        });
    }

    /** The player leaves: their window closes, PlayerQuitEvent fires, then they are gone. */
    void disconnect(StandInPlayer p) {
        if (!players.contains(p)) return;
        p.connected = false;
        if (p.openView != null) {
            callEvent(new InventoryCloseEvent(p.openView));
            p.openView = null;
        }
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
        players.remove(p);
        bedrock.remove(p.getUniqueId());
        // Fixed text again; Bukkit prints the PlayerQuitEvent's quit message, which a handler may
        // change or clear.
        players.forEach(o -> o.show(p.getName() + " left the game"));
    }

    private void typed(StandInPlayer p, String text) {
        if (text.startsWith("/")) {
            onMain(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, text);
                callEvent(event);
                if (!event.isCancelled() && event.getMessage().startsWith("/")) runCommand(p, event.getMessage().substring(1));
            });
            return;
        }
        // Chat is fired off the main thread, as a server does
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
        callEvent(event);
        // Every online player gets the typed text unchanged, where Bukkit formats the event's
        // message with its format and sends it only to its recipients.
        if (!event.isCancelled()) players.forEach(r -> r.show("<" + p.getName() + "> " + text));
    }

    private void move(StandInPlayer p, double x, double y, double z) {
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        callEvent(event);
        Location end = event.isCancelled() ? event.getFrom() : event.getTo();
        p.location = end.clone();
        p.show("-> " + StandInPlayer.describe(end));
    }

    private void interact(StandInPlayer p) {
        PlayerInteractEvent event = new PlayerInteractEvent(p);
        callEvent(event);
        p.show("interact: " + (event.isCancelled() ? "cancelled" : "done"));
    }

    /** An invulnerable player takes no damage, and no event fires for it. */
    private void damage(StandInPlayer p) {
        boolean cancelled = p.isInvulnerable();
        if (!cancelled) {
            EntityDamageEvent event = new EntityDamageEvent(p);
            callEvent(event);
            cancelled = event.isCancelled();
        }
        p.show("damage: " + (cancelled ? "cancelled" : "taken"));
    }

    private StandInAnvil.View view(StandInPlayer p) {
        if (p.openView == null) throw new IllegalArgumentException(p.getName() + " has no window open");
        return p.openView;
    }

    /** The text typed into the rename field; the anvil then works out its result item. */
    private void anvil(StandInPlayer p, String text) {
        StandInAnvil.View view = view(p);
        StandInAnvil anvil = (StandInAnvil) view.getTopInventory();
        anvil.renameText = text;
        ItemStack input = anvil.getItem(0);
        ItemStack result = null;
        if (input != null) {
            // A new stack of the input's type with its meta renamed; the second slot is never read
            // and no level cost is worked out, as a real anvil would.
            result = new ItemStack(input.getType());
            ItemMeta meta = input.getItemMeta();
            meta.setDisplayName(text);
            result.setItemMeta(meta);
        }
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, result);
        callEvent(event);
        anvil.setItem(2, event.getResult());
        if (event.getResult() != null) {
            String shown = event.getResult().getItemMeta().getDisplayName();
            p.show("anvil result: " + (shown == null ? event.getResult().getType().name() : shown));
        }
    }

    /** As a proxy writes it: each string by writeUTF, on valdedex:state through p's connection. */
    private void pluginMessage(StandInPlayer p, String[] strings) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            for (String s : strings) data.writeUTF(s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (PluginMessageListenerRegistration r : incoming) {
            // Only listeners on valdedex:state hear anything, whatever channel they registered;
            // Bukkit passes each channel's messages to that channel's listeners.
            if (!r.getChannel().equals(CHANNEL)) continue;
            try {
                r.getListener().onPluginMessageReceived(CHANNEL, p, bytes.toByteArray());
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not pass incoming plugin message to " + r.getPlugin().getName(), t);
            }
        }
    }

    // ---- commands and permissions ----

    private void runCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ENGLISH);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"" + (sender == console ? "" : "/") + "help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), t);
        }
    }

    /** op and deop are the server's own; anything else is a plug-in command. */
    private void consoleCommand(String commandLine) {
        String[] parts = commandLine.split(" +");
        if ((parts[0].equals("op") || parts[0].equals("deop")) && parts.length == 2) {
            OfflinePlayer target = getOfflinePlayer(parts[1]);
            setOp(target.getUniqueId(), parts[0].equals("op"));
            console.sendMessage("Made " + parts[1] + (parts[0].equals("op") ? " a server operator" : " no longer a server operator"));
            return;
        }
        // Other built-in commands such as help or plugins do not exist here, so they answer
        // Unknown command.
        runCommand(console, commandLine);
    }

    /** tab <name|console> <partial command line>: prints the completions. */
    private void tab(String rest) {
        String[] words = rest.stripLeading().split(" ", 2);
        CommandSender sender = words[0].equals("console") ? console : online(words[0]);
        String commandLine = words.length > 1 ? words[1] : "";
        if (commandLine.startsWith("/")) commandLine = commandLine.substring(1);
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ENGLISH);
        List<String> completions;
        if (parts.length == 1) {
            // Every registered label and alias is offered whatever the sender may run, where
            // Bukkit leaves out commands whose permission the sender lacks.
            completions = commands.keySet().stream().filter(k -> k.startsWith(label)).sorted().toList();
        } else {
            PluginCommand command = getPluginCommand(label);
            completions = command == null ? List.of() : command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        }
        sender.sendMessage("tab: " + String.join(", ", completions));
    }

    boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    void setOp(UUID uuid, boolean value) {
        if (value) ops.add(uuid);
        else ops.remove(uuid);
    }

    /** An op has every permission; others have those plugin.yml gives by default to all or to non-ops. */
    boolean hasPermission(boolean op, String permission) {
        if (op) return true;
        String def = permissionDefaults.getOrDefault(permission, "op");
        return def.equals("true") || def.equals("not op") || def.equals("!op") || def.equals("notop");
    }

    // ---- events ----

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    /**
     * No enabled check is made, where Bukkit throws IllegalPluginAccessException for a plug-in
     * that is not enabled.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            List<RegisteredHandler> list = handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>());
            list.add(new RegisteredHandler(owner, listener, m, annotation.priority(), annotation.ignoreCancelled()));
            list.sort(Comparator.comparing(RegisteredHandler::priority));
        }
    }

    /** Handlers of exactly this event class, LOWEST first; a handler's exception is logged. */
    void callEvent(Event event) {
        // No thread check is made, where Bukkit throws IllegalStateException for an asynchronous
        // event fired on the main thread or a synchronous one fired off it.
        for (RegisteredHandler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (h.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName()
                        + " v" + h.plugin().getDescription().getVersion(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        if (name.equals(floodgate.getName())) return floodgate;
        return plugin != null && plugin.getName().equals(name) ? plugin : null;
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin owner, String channel,
            org.bukkit.plugin.messaging.PluginMessageListener listener) {
        // Channel names are not checked and duplicates are kept; Bukkit's messenger throws for an
        // invalid or reserved channel and for a registration that already exists.
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, owner, channel, listener);
        incoming.add(registration);
        return registration;
    }

    // ---- Server ----

    @Override public String getName() { return "StandInBukkit"; }
    @Override public String getVersion() { return "1.0 (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Messenger getMessenger() { return this; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ENGLISH)); }
    /**
     * A copy taken now, where Bukkit hands out a live read-only view that follows joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    /**
     * Only the creator's name is used; its seed, environment and generator settings are ignored.
     */
    @Override public World createWorld(WorldCreator creator) { return worlds.computeIfAbsent(creator.name(), StandInWorld::new); }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ENGLISH);
        return players.stream().filter(p -> p.getName().toLowerCase(Locale.ENGLISH).startsWith(prefix))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** An online player, one seen before, or the UUID this server would give that name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        StandInPlayer seen = lastSeen.values().stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        // An unseen name gets its UUID computed here with no lookup, where an online-mode Bukkit
        // server looks the name up online.
        return seen != null ? offline(seen.getName(), seen.getUniqueId()) : offline(name, uuidFor(name, onlineMode));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        StandInPlayer seen = lastSeen.get(id);
        return offline(seen == null ? null : seen.getName(), id);
    }

    private OfflinePlayer offline(String name, UUID id) {
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return getPlayer(id) != null; }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        // Every type gives an anvil sized by that type and owner is ignored, where Bukkit builds
        // an inventory of the given type held by owner.
        return new StandInAnvil(title == null ? "Repair & Name" : title, type.getDefaultSize());
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are dropped; only the title is kept.
        return new StandInBossBar(title);
    }

    // ---- the parts of the server with no player ----

    private static final class StandInWorld implements World {
        private final String name;

        StandInWorld(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        /**
         * A fixed point shared by every world, where a real world keeps its own spawn, which can
         * be changed.
         */
        @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
        @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n", -1)) print("[console] " + ChatColor.stripColor(line));
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }

        /**
         * Changing the console's op status is ignored, where Bukkit's console sender throws
         * UnsupportedOperationException.
         */
        @Override
        public void setOp(boolean value) {
            // The console is always an operator
        }
    }

    /** Floodgate as a loaded plug-in; its API answers through InstanceHolder. */
    private final class FloodgatePlugin implements Plugin {
        private final PluginDescriptionFile description = new PluginDescriptionFile("floodgate", "stand-in", StandInBukkit.class.getName());

        @Override public String getName() { return description.getName(); }
        @Override public File getDataFolder() { return new File(serverFolder, "plugins/floodgate"); }
        @Override public PluginDescriptionFile getDescription() { return description; }
        @Override public Logger getLogger() { return logger; }
        @Override public boolean isEnabled() { return true; }
    }

    /** Log records as "[log] message", with the level when it is not INFO and any stack trace. */
    private final class LogPrinter extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
            print("[log] " + level + ChatColor.stripColor(formatter.formatMessage(record)));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print("[log]     " + line.trim());
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
