// Stand-in for the Bukkit API (org.bukkit.WorldCreator): what a world to load or create is called.
package org.bukkit;

public class WorldCreator {

    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
