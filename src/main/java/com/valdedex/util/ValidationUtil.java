/*
 * Checks a password's length range first, then whether the whole string matches a regex. Compiled
 * patterns are cached per regex string in a static concurrent map shared by all callers and
 * threads.
 */
package com.valdedex.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ValidationUtil {

    private static final ConcurrentHashMap<String, Pattern> PATTERN_CACHE = new ConcurrentHashMap<>();

    public static boolean isValidPassword(String password, int minLength, int maxLength, String regex) {
        if (password == null || password.length() < minLength || password.length() > maxLength) {
            return false;
        }

        Pattern pattern = PATTERN_CACHE.computeIfAbsent(regex, Pattern::compile);
        return pattern.matcher(password).matches();
    }
}
