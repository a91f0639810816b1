/*
 * Hashes a password through HashUtil's futures, then checks that the stored form differs from the
 * text, that only that password matches, and that a null hash matches nothing.
 */
package com.valdedex.core;

import com.valdedex.core.util.HashUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HashUtilTest {

    @Test
    void passwordHashChecksOnlyTheRightPassword() {
        String hashed = HashUtil.hashPasswordAsync("secret123").join();
        assertNotEquals("secret123", hashed);
        assertTrue(HashUtil.checkPasswordAsync("secret123", hashed).join());
        assertFalse(HashUtil.checkPasswordAsync("secret124", hashed).join());
        assertFalse(HashUtil.checkPasswordAsync("secret123", null).join());
    }
}
