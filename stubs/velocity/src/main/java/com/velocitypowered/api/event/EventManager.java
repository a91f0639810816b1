// Stand-in for the Velocity API: where plug-ins register their event listeners.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}
