// Stand-in for the Velocity API: registers the plugin message channels a plug-in listens on.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
