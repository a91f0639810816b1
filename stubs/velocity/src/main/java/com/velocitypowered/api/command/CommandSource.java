// Stand-in for the Velocity API: who runs a command, a player or the console (an Adventure Audience).
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
