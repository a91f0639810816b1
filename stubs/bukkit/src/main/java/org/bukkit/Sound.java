// Stand-in for the Bukkit API (org.bukkit.Sound): sound names a configuration may give.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_USE, BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, ENTITY_VILLAGER_YES, UI_BUTTON_CLICK
}
