// Stand-in for the Velocity API: a command a plug-in registers.
package com.velocitypowered.api.command;

public interface Command {
}
