// Stand-in Velocity proxy: a player, who prints what they are shown and moves between the servers.
package standin.velocity;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

class StandInPlayer implements Player {

    private final StandInVelocity proxy;
    private final String username;
    private final UUID uuid;
    private final InetSocketAddress address;
    private volatile boolean active = true;
    private volatile Connection current;

    StandInPlayer(StandInVelocity proxy, String username, UUID uuid, InetSocketAddress address) {
        this.proxy = proxy;
        this.username = username;
        this.uuid = uuid;
        this.address = address;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(current);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        return () -> connect(server);
    }

    @Override
    public void sendMessage(Component message) {
        print(StandInVelocity.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + StandInVelocity.plain(title.title()) + " | " + StandInVelocity.plain(title.subtitle()));
    }

    @Override
    public void disconnect(Component reason) {
        if (!active) return;
        print("kicked: " + StandInVelocity.plain(reason));
        proxy.leave(this);
    }

    void leave() {
        active = false;
    }

    private void print(String text) {
        proxy.out.println("[" + username + "] " + text);
    }

    /**
     * Moves the player as Velocity does: ServerPreConnectEvent may deny the move or name another
     * server, then ServerConnectedEvent, then they are on the new server.
     */
    synchronized boolean connect(RegisteredServer target) {
        if (!active) return false;
        if (current != null && current.server == target) {
            print("You are already connected to this server!");
            return false;
        }
        ServerPreConnectEvent pre = proxy.events.fire(new ServerPreConnectEvent(this, target));
        RegisteredServer server = pre.getResult().getServer().orElse(null);
        if (!pre.getResult().isAllowed() || server == null) {
            print("-> " + target.getServerInfo().getName() + " denied");
            return false;
        }
        proxy.events.fire(new ServerConnectedEvent(this, server));
        current = new Connection(server);
        print("-> " + server.getServerInfo().getName());
        return true;
    }

    /** The player's connection to the server they are on; it prints the plugin messages sent on it. */
    private class Connection implements ServerConnection {
        private final RegisteredServer server;

        Connection(RegisteredServer server) {
            this.server = server;
        }

        @Override
        public ServerInfo getServerInfo() {
            return server.getServerInfo();
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            StringBuilder strings = new StringBuilder();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                while (in.available() > 0) strings.append(' ').append(in.readUTF());
            } catch (IOException e) {
                strings.append(" <").append(data.length).append(" bytes, not strings>");
            }
            proxy.out.println("[plugin message] " + identifier.getId() + " to "
                    + server.getServerInfo().getName() + "/" + username + ":" + strings);
            return true;
        }
    }
}
