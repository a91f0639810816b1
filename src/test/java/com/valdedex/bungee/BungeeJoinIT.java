/*
 * Checks where the proxy sends a joining player: a premium player goes straight to lobby, a
 * logged-in or resumed player goes to lobby with an AUTH plugin message, anyone else to limbo; and
 * that failed logins from one IP get it banned.
 */
package com.valdedex.bungee;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G4: where a joining player goes, the AUTH message on reaching the lobby, and the IP-ban refusal. */
class BungeeJoinIT {

    @Test
    void joinRouting(@TempDir File server) throws Exception {
        try (ProxyRun proxy = new ProxyRun(server)) {
            proxy.type("join Bob 10.0.0.6 premium", "[Bob] -> lobby");
            proxy.waitFor("[Bob] Welcome to a premium session, Bob!");

            proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
            proxy.type("Alice /register secret1 secret1", "[Alice] -> lobby");
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            // Reaching the lobby sends valdedex:state an AUTH line with the offline-mode UUID and
            // the token CHANGE_ME.
            proxy.waitFor("[plugin message] valdedex:state to lobby/Alice: AUTH " + alice + " CHANGE_ME");
            proxy.line("quit Alice");
            // A same-IP rejoin goes to lobby without a password, but after /logout the rejoin
            // lands in limbo.
            proxy.type("join Alice 10.0.0.5", "[Alice] -> lobby");
            proxy.type("Alice /logout", "[Alice] -> limbo");
            proxy.line("quit Alice");
            proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
            proxy.line("quit Alice");

            // Ten wrong passwords from one IP (five for each of two accounts) ban it
            for (String name : new String[]{"Carol", "Dave"}) {
                proxy.type("join " + name + " 10.0.0.7", "[" + name + "] -> limbo");
                proxy.type(name + " /register secret1 secret1", "[" + name + "] -> lobby");
                proxy.type(name + " /logout", "[" + name + "] -> limbo");
                for (int left = 4; left > 0; left--) {
                    proxy.type(name + " /login wrong1", "Attempts left: " + left);
                }
                // The fifth wrong password kicks; after two such accounts the shared IP is refused
                // at join.
                proxy.type(name + " /login wrong1", "[" + name + "] kicked: [ValdeDex] Too many failed login attempts.");
            }
            proxy.type("join Erin 10.0.0.7", "[Erin] refused: Your IP is banned! Try again in ");
        }
    }
}
