/*
 * Checks nicknames against the regex at main.allowed-nickname-regex, by default 3 to 16 letters,
 * digits or underscores; reload() recompiles it after config changes.
 */
package com.valdedex.util;

import com.valdedex.ValdeDex;

import java.util.regex.Pattern;

public class NicknameValidator {

    private final ValdeDex plugin;
    private Pattern pattern;

    public NicknameValidator(ValdeDex plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String regex = plugin.getConfig().getString("main.allowed-nickname-regex", "^[A-Za-z0-9_]{3,16}$");
        this.pattern = Pattern.compile(regex);
    }

    public boolean isValid(String nickname) {
        if (nickname == null || nickname.isEmpty())
            return false;
        // matches() needs the whole name to fit, so "ab" fails the default.
        return pattern.matcher(nickname).matches();
    }
}
