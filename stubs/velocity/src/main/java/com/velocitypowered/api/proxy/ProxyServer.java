// Stand-in for the Velocity API: the proxy as plug-ins see it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

/**
 * Declares only part of Velocity's ProxyServer; getPlayer and getAllPlayers, among others, are
 * absent.
 */
public interface ProxyServer {

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    int getPlayerCount();

    CommandManager getCommandManager();

    EventManager getEventManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ChannelRegistrar getChannelRegistrar();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();

    void shutdown();
}
