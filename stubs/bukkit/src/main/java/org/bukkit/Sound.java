// Stand-in for the Bukkit API (org.bukkit.Sound): the sound names the plug-in's messages.yml gives.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP
}
