/*
 * Checks two-factor login through the proxy across a restart on the same folder: enabling shows a
 * secret and recovery codes, a correct password then holds the player in limbo until a recovery or
 * time-based code is given, and wrong codes count toward the kick.
 */
package com.valdedex.bungee;

import com.valdedex.TotpCodes;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G3: /totp enable shows a secret; a password login then waits for the code; /totp disable <code>. */
class BungeeTotpIT {

    @Test
    void totpEnableLoginDisable(@TempDir File server) throws Exception {
        // Declared outside the first run so the second proxy run, on the same folder, can reuse
        // them.
        String secret, recovery;
        try (ProxyRun proxy = new ProxyRun(server)) {
            proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
            proxy.type("Alice /register secret1 secret1", "[Alice] -> lobby");
            proxy.type("Alice /totp enable", "Two-factor authentication enabled.");
            secret = proxy.waitFor("Secret: ").replaceAll(".*Secret: ", "");
            recovery = proxy.waitFor("Recovery codes: ").replaceAll(".*Recovery codes: ", "").split(", ")[0];

            proxy.line("quit Alice");
            proxy.type("join Alice 10.0.0.9", "[Alice] -> limbo");
            proxy.type("Alice /login wrong1", "Attempts left: 4");
            proxy.type("Alice /login secret1", "Enter your two-factor code: /totp <code>");
            // A recovery code is accepted in place of a time-based code and sends the player to
            // lobby.
            proxy.type("Alice /totp " + recovery, "[Alice] -> lobby");
            proxy.type("Alice /logout", "[Alice] -> limbo");
            proxy.type("Alice /login wrong1", "Attempts left: 4");
            proxy.type("Alice /login secret1", "Enter your two-factor code: /totp <code>");
            proxy.type("Alice /totp " + TotpCodes.now(secret), "[Alice] -> lobby");
            // Wrong codes count as failed logins
            proxy.line("quit Alice");
            proxy.type("join Alice 10.0.0.10", "[Alice] -> limbo");
            proxy.type("Alice /login secret1", "Enter your two-factor code: /totp <code>");
            // Four wrong codes are answered, and the fifth kicks, as wrong passwords would.
            for (int i = 0; i < 4; i++) proxy.type("Alice /totp wrong1", "Wrong code.");
            proxy.type("Alice /totp wrong1", "[Alice] kicked: [ValdeDex] Too many failed login attempts.");
        }
        // After a restart: IP auto-login, the secret is known, the recovery code stays used
        try (ProxyRun proxy = new ProxyRun(server)) {
            proxy.type("join Alice 10.0.0.9", "[Alice] -> lobby");
            proxy.type("Alice /totp enable", "already enabled");
            proxy.type("Alice /logout", "[Alice] -> limbo");
            proxy.type("Alice /login secret1", "Enter your two-factor code: /totp <code>");
            proxy.type("Alice /totp " + recovery, "Wrong code.");
            proxy.type("Alice /totp " + TotpCodes.now(secret), "[Alice] -> lobby");
            proxy.type("Alice /totp disable " + TotpCodes.now(secret), "Two-factor authentication disabled.");
        }
    }
}
