/*
 * Checks passwords against plugin config, which is read fresh on each call: isValid tests the
 * length bounds and isUnsafe tests a block list.
 */
package com.valdedex.util;

import com.valdedex.ValdeDex;

import java.util.List;

public class PasswordValidator {

    private final ValdeDex plugin;

    public PasswordValidator(ValdeDex plugin) {
        this.plugin = plugin;
    }

    public boolean isUnsafe(String password) {
        // With strength checking off, no password counts as unsafe; the block-list match is exact
        // and case-sensitive.
        if (!plugin.getConfig().getBoolean("main.check-password-strength")) {
            return false;
        }

        List<String> blockedPasswords = plugin.getConfig().getStringList("main.blocked-passwords");
        return blockedPasswords.contains(password);
    }

    public boolean isValid(String password) {
        int minLength = plugin.getConfig().getInt("main.min-password-length", 4);
        int maxLength = plugin.getConfig().getInt("main.max-password-length", 71);

        // Both bounds are inclusive, so with the defaults 4 and 71 every length from 4 through 71
        // passes.
        return password != null && password.length() >= minLength && password.length() <= maxLength;
    }
}
