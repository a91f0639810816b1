package com.valdedex.bukkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import standin.bukkit.StandInBukkit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The built jar in a Bukkit stand-in with a fresh server folder, fed typed lines. Edits are pairs
 * of config.yml text and its replacement, written before the first start.
 */
final class Server implements AutoCloseable {

    final File folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StandInBukkit server;
    private int pos;

    Server(String... edits) throws IOException {
        folder = Files.createTempDirectory("valdedex-bukkit").toFile();
        if (edits.length > 0) {
            String config = new String(Server.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < edits.length; i += 2) {
                assertTrue(config.contains(edits[i]), edits[i]);
                config = config.replace(edits[i], edits[i + 1]);
            }
            File file = new File(folder, "plugins/ValdeDex/config.yml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), config);
        }
        server = new StandInBukkit(new File(System.getProperty("plugin.jar")), folder,
            new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.start();
    }

    Server type(String... lines) {
        for (String line : lines) server.line(line);
        return this;
    }

    /** The next output line holding text, after the last one found; fails after 10 s. */
    String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            String out = bytes.toString(StandardCharsets.UTF_8);
            int i = out.indexOf(text, pos);
            if (i >= 0) {
                int eol = out.indexOf('\n', i);
                pos = eol < 0 ? out.length() : eol + 1;
                return out.substring(out.lastIndexOf('\n', i) + 1, pos).trim();
            }
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + out.substring(pos));
            Thread.sleep(50);
        }
    }

    /** Output after the last line found, without waiting. */
    String rest() {
        return bytes.toString(StandardCharsets.UTF_8).substring(pos);
    }

    /** Joins, registers with password "secret1" and waits until released. */
    Server registered(String name, String ip) throws InterruptedException {
        type("join " + name + " " + ip, name + " /register secret1 secret1");
        waitFor("[" + name + "] You are registered.");
        return this;
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void close() {
        server.stop();
    }
}
