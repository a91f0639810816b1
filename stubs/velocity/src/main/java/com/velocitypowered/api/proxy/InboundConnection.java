// Stand-in for the Velocity API: a connection coming in to the proxy.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {

    InetSocketAddress getRemoteAddress();
}
