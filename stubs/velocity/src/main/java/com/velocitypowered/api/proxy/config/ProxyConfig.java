// Stand-in for the Velocity API: the proxy's settings.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    boolean isOnlineMode();
}
