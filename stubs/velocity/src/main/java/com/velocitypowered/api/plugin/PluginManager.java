// Stand-in for the Velocity API: finds the loaded plug-in that an instance belongs to.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
