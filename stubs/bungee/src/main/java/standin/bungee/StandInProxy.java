// Stand-in for the BungeeCord proxy: a plain ProxyServer on the real bungeecord-api.
package standin.bungee;

import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * A proxy with two servers, lobby and limbo, and no network, run by StandInBungee in a JVM of its
 * own. The API's own PluginManager finds, loads and enables the plug-in jar in <server
 * folder>/plugins; players and the console are driven by typed lines (see line), and everything
 * they are shown is printed to out without colours.
 */
public class StandInProxy extends ProxyServer {

    private final File pluginJar;
    private final File serverFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final PluginManager pluginManager;
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final CommandSender console;
    private final ProxyConfig config;
    private boolean stopped;

    /** Members of a stand-in object made with java.lang.reflect.Proxy, chosen by method name. */
    interface Members {
        Object call(String method, Object[] args) throws Exception;
    }

    static <T> T stub(Class<T> type, String label, Members members) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> label;
                    default -> members.call(method.getName(), args == null ? new Object[0] : args);
                }));
    }

    /** The text of message arguments (strings or chat components), colour codes stripped. */
    static String text(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object a : args) {
            if (a instanceof BaseComponent[] components) sb.append(BaseComponent.toPlainText(components));
            else if (a instanceof BaseComponent component) sb.append(component.toPlainText());
            else if (a instanceof String string) sb.append(string);
        }
        return ChatColor.stripColor(sb.toString());
    }

    public StandInProxy(File pluginJar, File serverFolder, PrintStream out) {
        this.pluginJar = pluginJar;
        this.serverFolder = serverFolder;
        this.out = out;
        // Log records of the proxy and of every plug-in logger (a child of this one) become [log] lines
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[log] " + level + formatter.formatMessage(record) + thrown);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        // As the API's one-argument constructor makes it, less the library loader (which fetches
        // libraries a bungee.yml asks for over the network: there is none, and ValdeDex asks none)
        Constructor yamlConstructor = new Constructor(new LoaderOptions());
        PropertyUtils properties = yamlConstructor.getPropertyUtils();
        properties.setSkipMissingProperties(true);
        yamlConstructor.setPropertyUtils(properties);
        pluginManager = new PluginManager(this, new Yaml(yamlConstructor), new EventBus(logger), null);
        for (String name : List.of("lobby", "limbo")) {
            servers.put(name, stub(ServerInfo.class, name, (method, args) -> switch (method) {
                case "getName" -> name;
                default -> throw new UnsupportedOperationException("ServerInfo." + method);
            }));
        }
        // This console answers only getName and sendMessage, whereas BungeeCord's console holds
        // every permission; a command that carries a permission calls hasPermission, which throws
        // here, and line prints the exception.
        console = stub(CommandSender.class, "CONSOLE", (method, args) -> switch (method) {
            case "getName" -> "CONSOLE";
            case "sendMessage" -> {
                print("[console] " + text(args));
                yield null;
            }
            default -> throw new UnsupportedOperationException("CommandSender." + method);
        });
        config = stub(ProxyConfig.class, "config", (method, args) -> switch (method) {
            // Online mode and command logging read as off, and any other ProxyConfig getter
            // throws, whereas a real proxy answers from its config.yml.
            case "isOnlineMode", "isLogCommands" -> false;
            default -> throw new UnsupportedOperationException("ProxyConfig." + method);
        });
    }

    /** Copies the jar into <server folder>/plugins, then finds, loads and enables it there. */
    public void start() throws IOException {
        File plugins = new File(serverFolder, "plugins");
        plugins.mkdirs();
        Files.copy(pluginJar.toPath(), new File(plugins, pluginJar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // There is no network here: bStats is told not to send anything (its own opt-out file)
        File bStats = new File(plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * One typed line: join <name> <ip> [premium], <name> <text>, quit <name>, console <command line>,
     * wait <ms> or stop.
     */
    public void line(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    String[] a = rest.split("\\s+");
                    if (a.length < 2 || a.length > 3 || (a.length == 3 && !a[2].equals("premium"))) {
                        print("[stand-in] usage: join <name> <ip> [premium]");
                    } else {
                        join(a[0], a[1], a.length == 3);
                    }
                }
                case "quit" -> {
                    StandInPlayer player = players.get(rest.toLowerCase(Locale.ROOT));
                    if (player == null) print("[stand-in] " + rest + " is not online");
                    else player.leave();
                }
                case "console" -> {
                    if (!pluginManager.dispatchCommand(console, rest)) print("[console] Command not found");
                }
                case "wait" -> Thread.sleep(Long.parseLong(rest));
                case "stop" -> stop();
                default -> {
                    StandInPlayer player = players.get(words[0].toLowerCase(Locale.ROOT));
                    if (player == null) print("[stand-in] " + words[0] + " is not online");
                    else player.type(rest);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[stand-in] " + e);
        }
    }

    /**
     * LoginEvent (a refusal prints its reason), then PostLoginEvent. Offline-mode players get the
     * v3 UUID of "OfflinePlayer:<name>"; premium ones a v4 UUID, the same for the same name.
     */
    private void join(String name, String ip, boolean premium) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print("[" + name + "] refused: You are already connected to this proxy!");
            return;
        }
        UUID uuid;
        if (premium) {
            UUID hash = UUID.nameUUIDFromBytes(("Premium:" + name).getBytes(StandardCharsets.UTF_8));
            // A real proxy takes a premium player's UUID from the login service, but this stub
            // derives one: nameUUIDFromBytes gives version 3, and clearing 0xF000 in the high bits
            // and OR-ing 0x4000 turns the version nibble into 4, leaving the variant bits as they
            // were.
            uuid = new UUID(hash.getMostSignificantBits() & ~0xF000L | 0x4000L, hash.getLeastSignificantBits());
        } else {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        // The port is made up, not the client's: it is 50000 plus the number online at join, so
        // the first player gets 50000, and a later player can get the same port as someone still
        // online once another player has left.
        InetSocketAddress address = new InetSocketAddress(InetAddresses.forString(ip), 50000 + players.size());
        PendingConnection pending = stub(PendingConnection.class, name, (method, args) -> switch (method) {
            case "getName" -> name;
            case "getAddress" -> address;
            default -> throw new UnsupportedOperationException("PendingConnection." + method);
        });
        // BungeeCord fires PreLoginEvent before LoginEvent, but this stub skips it, so
        // PreLoginEvent listeners never run.
        pluginManager.callEvent(new LoginEvent(pending, (login, error) -> {
            if (login.isCancelled()) {
                print("[" + name + "] refused: " + (login.getReason() == null ? "" : text(new Object[]{login.getReason()})));
                return;
            }
            StandInPlayer player = new StandInPlayer(this, name, uuid, address);
            players.put(name.toLowerCase(Locale.ROOT), player);
            // The event starts with no target, whereas BungeeCord fills in the forced host or
            // default server; here the player reaches a server only if a listener sets one, and
            // otherwise stays on none.
            pluginManager.callEvent(new PostLoginEvent(player.player, null, (post, e) -> {
                if (post.getTarget() != null) player.connect(post.getTarget());
            }));
        }));
    }

    void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    /** Prints a plugin message sent to a server, its payload read as writeUTF strings. */
    void pluginMessage(String channel, byte[] data, String to) {
        StringBuilder sb = new StringBuilder("[plugin message] " + channel + " to " + to + ":");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            while (in.available() > 0) sb.append(' ').append(in.readUTF());
        } catch (IOException e) {
            sb.append(" (").append(data.length).append(" bytes, not strings)");
        }
        print(sb.toString());
    }

    void remove(StandInPlayer player) {
        players.remove(player.name.toLowerCase(Locale.ROOT), player);
    }

    // ---- ProxyServer ----

    @Override public String getName() { return "StandInBungee"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Returns the key itself instead of BungeeCord's translated message, so translated texts print
     * as their keys.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File(serverFolder, "plugins"); }
    @Override public ProxyConfig getConfig() { return config; }
    /**
     * Always empty here, whereas a real proxy lists the commands its config disables.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return channels; }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> all = new ArrayList<>();
        for (StandInPlayer p : players.values()) all.add(p.player);
        return all;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p == null ? null : p.player;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (StandInPlayer p : players.values()) {
            if (p.player.getUniqueId().equals(uuid)) return p.player;
        }
        return null;
    }

    /** Kicks everyone, disables the plug-ins and closes their class loaders. */
    @Override
    public void stop() {
        stop("Proxy stopped");
    }

    @Override
    public synchronized void stop(String reason) {
        // Unlike BungeeCord's stop, this one leaves the JVM running; main sees stopped, leaves its
        // loop and calls System.exit.
        if (stopped) return;
        stopped = true;
        for (StandInPlayer p : new ArrayList<>(players.values())) p.disconnect(reason);
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
            scheduler.cancel(plugin);
            if (plugin.getClass().getClassLoader() instanceof Closeable loader) {
                try {
                    loader.close();
                } catch (IOException ignored) { }
            }
        }
        scheduler.shutdown();
    }

    // Not used by the plug-in: the stand-in has no configuration file, reconnect memory or titles
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

    /**
     * Run by StandInBungee in a JVM of its own. args: [0] plug-in jar, [1] server folder. Reads
     * typed lines until stop or end of input.
     */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInProxy proxy = new StandInProxy(new File(args[0]), new File(args[1]), out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A plug-in may have stopped the proxy already
        for (String line; !proxy.stopped && (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            proxy.line(line);
        }
        proxy.stop();
        // As a proxy ends, whatever threads a plug-in left behind
        System.exit(0);
    }
}
