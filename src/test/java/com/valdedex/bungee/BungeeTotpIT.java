package com.valdedex.bungee;

import com.valdedex.TotpCodes;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G3: /totp enable shows a secret; a password login then waits for the code; /totp disable <code>. */
class BungeeTotpIT {

    @Test
    void totpEnableLoginDisable(@TempDir File server) throws Exception {
        try (ProxyRun proxy = new ProxyRun(server)) {
            proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
            proxy.type("Alice /register secret1 secret1", "[Alice] -> lobby");
            proxy.type("Alice /totp enable", "Two-factor authentication enabled.");
            String secret = proxy.waitFor("Secret: ").replaceAll(".*Secret: ", "");

            proxy.type("Alice /logout", "[Alice] -> limbo");
            proxy.type("Alice /login secret1", "Enter your two-factor code: /totp <code>");
            proxy.type("Alice /totp " + TotpCodes.now(secret), "[Alice] -> lobby");
            proxy.type("Alice /totp disable " + TotpCodes.now(secret), "Two-factor authentication disabled.");
        }
    }
}
