// Stand-in for the Velocity API: where plug-ins register their commands.
package com.velocitypowered.api.command;

public interface CommandManager {

    void register(String alias, Command command, String... otherAliases);
}
