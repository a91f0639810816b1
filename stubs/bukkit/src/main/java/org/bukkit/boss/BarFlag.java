// Stand-in for the Bukkit API (org.bukkit.boss.BarFlag).
package org.bukkit.boss;

public enum BarFlag {
}
