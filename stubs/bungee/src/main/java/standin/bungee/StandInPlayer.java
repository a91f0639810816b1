// Stand-in for the BungeeCord proxy: a connected player (ProxiedPlayer) and their server connection.
package standin.bungee;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;

/**
 * One player on the proxy. What they are sent is printed as "[name] text"; a move prints
 * "[name] -> server" and fires ServerConnectedEvent; a kick prints the reason, then they leave.
 */
class StandInPlayer {

    private final StandInProxy proxy;
    final String name;
    final ProxiedPlayer player;
    private volatile Server server;
    private volatile boolean connected = true;

    StandInPlayer(StandInProxy proxy, String name, UUID uuid, InetSocketAddress address) {
        this.proxy = proxy;
        this.name = name;
        this.player = StandInProxy.stub(ProxiedPlayer.class, name, (method, args) -> switch (method) {
            case "getName" -> name;
            case "getUniqueId" -> uuid;
            case "getAddress" -> address;
            case "isConnected" -> connected;
            case "getServer" -> server;
            case "sendMessage" -> {
                proxy.print("[" + name + "] " + StandInProxy.text(args));
                yield null;
            }
            case "disconnect" -> {
                disconnect(StandInProxy.text(args));
                yield null;
            }
            case "connect" -> {
                connect((ServerInfo) args[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException("ProxiedPlayer." + method);
        });
    }

    synchronized void connect(ServerInfo target) {
        if (!connected || (server != null && server.getInfo() == target)) return;
        proxy.print("[" + name + "] -> " + target.getName());
        server = StandInProxy.stub(Server.class, target.getName(), (method, args) -> switch (method) {
            case "getInfo" -> target;
            case "sendData" -> {
                proxy.pluginMessage((String) args[0], (byte[]) args[1], target.getName() + "/" + name);
                yield null;
            }
            default -> throw new UnsupportedOperationException("Server." + method);
        });
        proxy.getPluginManager().callEvent(new ServerConnectedEvent(player, server));
    }

    /** Commands go to the proxy's PluginManager; chat and commands it does not know go on to the server. */
    void type(String text) {
        if (text.startsWith("/") && proxy.getPluginManager().dispatchCommand(player, text.substring(1))) return;
        Server current = server;
        proxy.print("[chat] " + name + " to " + (current == null ? "no server" : current.getInfo().getName()) + ": " + text);
    }

    synchronized void disconnect(String reason) {
        if (!connected) return;
        proxy.print("[" + name + "] kicked: " + reason);
        leave();
    }

    synchronized void leave() {
        if (!connected) return;
        connected = false;
        proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
        proxy.remove(this);
        server = null;
    }
}
