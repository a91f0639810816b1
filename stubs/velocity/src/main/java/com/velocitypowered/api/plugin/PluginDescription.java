// Stand-in for the Velocity API: what velocity-plugin.json says of a plug-in.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}
