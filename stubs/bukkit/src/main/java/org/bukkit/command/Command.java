// Stand-in for the Bukkit API (org.bukkit.command.Command): a command as plugin.yml declares it.
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getUsage() { return usageMessage; }
    public String getName() { return name; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
}
