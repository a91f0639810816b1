// Stand-in for the Bukkit API (org.bukkit.Material): the item types the plug-in names.
package org.bukkit;

public enum Material {
    PAPER, BARRIER, LIME_DYE
}
