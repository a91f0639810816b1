package com.valdedex.util;

import org.bukkit.ChatColor;

public class ColorUtil {

    /**
     * Translates '&' colour codes into the section-sign codes the client shows.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
