/*
 * Checks that the plugin on the proxy writes its config, messages and SQLite database on enable
 * and logs its disable on stop, and that a database it cannot reach makes enabling fail.
 */
package com.valdedex.bungee;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** G1: enabling writes both yml files and the SQLite database, registers the listener and commands; stop disables. */
class BungeeEnableIT {

    @Test
    void enableWritesDataFolderAndDisableCloses(@TempDir File server) throws Exception {
        ProxyRun proxy = new ProxyRun(server);
        for (String name : new String[]{"bungee-config.yml", "bungee-messages.yml", "database.db"}) {
            assertTrue(new File(proxy.dataFolder, name).isFile(), name);
        }
        proxy.type("join Alice 10.0.0.5", "[Alice] -> limbo");
        proxy.type("Alice /login secret1", "[Alice] [ValdeDex] You are not registered.");
        // close stops the proxy, yet the disable line can still be read from the captured output
        // afterwards.
        proxy.close();
        proxy.waitFor("[log] [ValdeDex] ValdeDex disabled.");
    }

    @Test
    void anUnreachableDatabaseStopsTheProxy(@TempDir File server) throws Exception {
        String config = new String(getClass().getResourceAsStream("/bungee-config.yml").readAllBytes(), StandardCharsets.UTF_8);
        File file = new File(server, "plugins/ValdeDex/bungee-config.yml");
        file.getParentFile().mkdirs();
        // MySQL on port 1 cannot connect, so the constructor waits for the failure line instead of
        // the enabled line.
        Files.writeString(file.toPath(), config.replace("type: SQLITE", "type: MYSQL").replace("port: 3306", "port: 1"));
        try (ProxyRun proxy = new ProxyRun(server, "Failed to enable ValdeDex!")) {
            proxy.waitFor("[log] [ValdeDex] ValdeDex disabled.");
        }
    }
}
