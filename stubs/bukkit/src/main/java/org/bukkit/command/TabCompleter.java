// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** Null lets the server offer online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
