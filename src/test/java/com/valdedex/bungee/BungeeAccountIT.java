/*
 * Checks the account commands through the proxy: the player waits on limbo, goes to lobby once
 * registered or logged in, and is kicked after unregistering. Each type call sends one line and
 * waits for its text after the last line matched.
 */
package com.valdedex.bungee;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** G2: /register, /changepassword, /logout, /login, /unregister; BungeeJoinIT has the lock kick. */
class BungeeAccountIT {

    @Test
    void accountCommands(@TempDir File server) throws Exception {
        try (ProxyRun proxy = new ProxyRun(server)) {
            proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
            proxy.type("Alice /register secret1 secret1", "[Alice] [ValdeDex] You are registered.");
            proxy.waitFor("[Alice] -> lobby");
            proxy.type("Alice /changepassword secret1 secret2", "Your password has been changed.");
            proxy.type("Alice /logout", "[Alice] [ValdeDex] You are logged out.");
            proxy.waitFor("[Alice] -> limbo");
            // The old password now fails, leaving 4 attempts.
            proxy.type("Alice /login secret1", "Wrong password! Attempts left: 4");
            proxy.type("Alice /login secret2", "[Alice] -> lobby");
            proxy.type("Alice /unregister secret2", "[Alice] [ValdeDex] Your account has been removed.");
            proxy.waitFor("[Alice] kicked: [ValdeDex] Your account has been removed. Rejoin to register again.");
        }
    }
}
