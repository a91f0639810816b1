// Stand-in for the Velocity API: a loaded plug-in.
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
