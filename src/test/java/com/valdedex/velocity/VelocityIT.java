/*
 * Runs the built jar, found through the plugin.jar system property, inside StandInVelocity. Tests
 * type console lines such as join, quit and player commands, and every proxy's output lands in one
 * byte buffer kept across restarts. waitFor searches that buffer from the seen offset and moves
 * past each matched line, so expected lines must be listed in output order and each is matched
 * once. start can rewrite the bundled config by text replacement first, and stop ends whatever
 * proxy is left after each test.
 */
package com.valdedex.velocity;

import com.valdedex.TotpCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInVelocity;

import static org.junit.jupiter.api.Assertions.*;

/** V1 to V4 of the jobs, typed into the stand-in Velocity proxy that runs the built jar. */
class VelocityIT {

    @TempDir
    Path server;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInVelocity proxy;
    /**
     * Offset just past the last matched line; it is never reset, as the buffer keeps earlier runs'
     * output.
     */
    private int seen;

    private void start(String... configEdits) throws Exception {
        // With no edits nothing is written, so the plug-in creates its own files, as v1 checks, or
        // reuses those of an earlier start.
        if (configEdits.length > 0) {
            String config;
            try (InputStream in = getClass().getResourceAsStream("/velocity-config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Edits come as old/new pairs: start("port: 3306", "port: 1") replaces each occurrence
            // of the first text with the second.
            for (int i = 0; i < configEdits.length; i += 2) config = config.replace(configEdits[i], configEdits[i + 1]);
            Files.createDirectories(server.resolve("plugins/valdedex"));
            Files.writeString(server.resolve("plugins/valdedex/velocity-config.yml"), config);
        }
        proxy = new StandInVelocity(new File(System.getProperty("plugin.jar")), server.toFile(),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        proxy.start();
    }

    private void type(String... lines) throws Exception {
        for (String line : lines) proxy.line(line);
    }

    /** Waits for a line holding the text, after the one found last; answers the rest of that line. */
    private String waitFor(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // The buffer is decoded afresh on each poll and searched from seen, so text before the
            // last match is never found again.
            String all = bytes.toString(StandardCharsets.UTF_8);
            int at = all.indexOf(text, seen);
            if (at >= 0) {
                // For a line "[Alice] [ValdeDex] Secret: ABC" and that prefix as text, the answer
                // is "ABC", and seen moves past the newline.
                seen = all.indexOf('\n', at) + 1;
                return all.substring(at + text.length(), seen - 1);
            }
        }
        // fail throws, so this return only satisfies the String return type.
        return fail("no \"" + text + "\" in:\n" + bytes.toString(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        // A test that stops the proxy itself sets it to null, so it is not stopped twice.
        if (proxy != null) proxy.stop();
    }

    @Test
    void v1EnablesWithItsFilesAndCommandsAndShutsDown() throws Exception {
        start();
        waitFor("[log] ValdeDex v1.0.6 enabled on Velocity!");
        for (String file : new String[]{"velocity-config.yml", "velocity-messages.yml", "database.db"}) {
            assertTrue(Files.exists(server.resolve("plugins/valdedex/" + file)), file);
        }
        type("console register a a");
        waitFor("[console] Only players can use this!");
        proxy.stop();
        proxy = null;
        waitFor("[log] ValdeDex disabled.");

        // A database that cannot be reached stops the proxy, so nobody joins unchecked
        start("type: SQLITE", "type: MYSQL", "port: 3306", "port: 1");
        waitFor("[log] ERROR Failed to enable ValdeDex!");
        waitFor("[log] ValdeDex disabled.");
        type("join Alice 10.0.0.1");
        waitFor("[stand-in] the proxy has shut down");
    }

    @Test
    void v2Commands() throws Exception {
        start();
        type("join Alice 10.0.0.1", "Alice /register secret1 secret2");
        waitFor("[Alice] [ValdeDex] The passwords do not match.");
        type("Alice /register secret1 secret1");
        waitFor("[Alice] -> lobby");
        type("Alice /login secret1");
        waitFor("[Alice] [ValdeDex] You are already logged in.");
        type("Alice /changepassword secret1 secret22");
        waitFor("[Alice] [ValdeDex] Your password has been changed.");
        type("Alice /logout");
        waitFor("[Alice] -> limbo");
        type("Alice /login secret1");
        waitFor("[Alice] [ValdeDex] Wrong password! Attempts left: 4");
        type("Alice /login secret22");
        waitFor("[Alice] You are logged in.");
        waitFor("[Alice] -> lobby");
        type("Alice /unregister secret22");
        waitFor("[Alice] kicked: [ValdeDex] Your account has been removed.");

        type("join Bob 10.0.0.2", "Bob /register secret1 secret1", "wait 1500", "Bob /logout");
        waitFor("[Bob] [ValdeDex] You are logged out.");
        // Misses count the attempts left down from 4 to 1, and the fifth miss kicks.
        for (int left = 4; left > 0; left--) {
            type("Bob /login wrong");
            waitFor("[Bob] [ValdeDex] Wrong password! Attempts left: " + left);
        }
        type("Bob /login wrong");
        waitFor("[Bob] kicked: [ValdeDex] Too many failed login attempts.");
    }

    @Test
    void v3TotpEnableLoginAndDisable() throws Exception {
        start();
        type("join Alice 10.0.0.1", "Alice /register secret1 secret1");
        waitFor("[Alice] -> lobby");
        type("Alice /totp enable");
        // waitFor answers the rest of the line, so this is the secret text, and recovery is the
        // first of the comma-separated codes.
        String secret = waitFor("[Alice] [ValdeDex] Secret: ");
        String recovery = waitFor("[Alice] [ValdeDex] Recovery codes: ").split(", ")[0];

        // From another IP a password login waits for the code; a recovery code stands for it once.
        type("quit Alice", "join Alice 10.0.0.9", "Alice /login wrong");
        waitFor("[Alice] [ValdeDex] Wrong password! Attempts left: 4");
        type("Alice /login secret1");
        waitFor("[Alice] [ValdeDex] Enter your two-factor code");
        type("Alice /totp " + recovery);
        waitFor("[Alice] -> lobby");
        type("Alice /logout");
        waitFor("[plugin message] valdedex:state to lobby/Alice: LOGOUT ");
        type("Alice /login wrong");
        waitFor("[Alice] [ValdeDex] Wrong password! Attempts left: 4");
        type("Alice /login secret1");
        waitFor("[Alice] [ValdeDex] Enter your two-factor code");
        type("Alice /totp " + TotpCodes.now(secret));
        waitFor("[Alice] -> lobby");
        // Wrong codes count as failed logins
        type("quit Alice", "join Alice 10.0.0.10", "Alice /login secret1");
        waitFor("[Alice] [ValdeDex] Enter your two-factor code");
        // Codes 1 to 4 answer Wrong code; the fifth kicks.
        for (int i = 0; i < 4; i++) {
            type("Alice /totp wrong1");
            waitFor("[Alice] [ValdeDex] Wrong code.");
        }
        type("Alice /totp wrong1");
        waitFor("[Alice] kicked: [ValdeDex] Too many failed login attempts.");

        // After a restart: IP auto-login, the secret is known, the recovery code stays used.
        proxy.stop();
        // No edits, so the config and database.db of the first start are read again.
        start();
        type("join Alice 10.0.0.9");
        waitFor("[Alice] -> lobby");
        type("Alice /totp enable");
        waitFor("[Alice] [ValdeDex] Two-factor authentication is already enabled.");
        type("Alice /logout", "Alice /login secret1");
        waitFor("[Alice] [ValdeDex] Enter your two-factor code");
        type("Alice /totp " + recovery);
        waitFor("[Alice] [ValdeDex] Wrong code.");
        type("Alice /totp " + TotpCodes.now(secret));
        waitFor("[Alice] -> lobby");
        String code = TotpCodes.now(secret);
        type("Alice /totp disable " + (code.equals("000000") ? "000001" : "000000"));
        waitFor("[Alice] [ValdeDex] Wrong code.");
        type("Alice /totp disable " + TotpCodes.now(secret));
        waitFor("[Alice] [ValdeDex] Two-factor authentication disabled.");
    }

    @Test
    void v4JoinHoldAndAutoLogins() throws Exception {
        // auth-time 2 gets Eve kicked after 2 seconds; ip-max-attempts 1 makes one wrong password
        // ban the IP.
        start("auth-time: 60", "auth-time: 2", "ip-max-attempts: 10", "ip-max-attempts: 1");
        type("join Alice 10.0.0.1");
        waitFor("[Alice] -> limbo");
        waitFor("[Alice] title: REGISTER | Use /register <password> <password>");
        type("Alice /server lobby");
        waitFor("[Alice] -> lobby denied");
        type("Alice /register secret1 secret1");
        waitFor("[Alice] title: Welcome Alice | You are registered");
        waitFor("[Alice] -> lobby");
        waitFor("[plugin message] valdedex:state to lobby/Alice: AUTH ");
        type("join Eve 10.0.0.5");
        waitFor("[Eve] kicked: [ValdeDex] You did not log in within 2 seconds.");

        // Another IP gets no auto-login; a wrong password there bans that IP at pre-login.
        type("quit Alice", "join Alice 10.0.0.66", "Alice /login wrong");
        waitFor("[Alice] [ValdeDex] Wrong password!");
        type("quit Alice", "join Alice 10.0.0.66");
        waitFor("[Alice] refused: Your IP is temporarily banned!");
        // Back on her first IP Alice gets in at once. Premium Bob and bedrock Steve reach the
        // lobby without a password, and Steve shows with a leading dot.
        type("join Alice 10.0.0.1", "join Bob 10.0.0.2 premium", "join Steve 10.0.0.3 bedrock");
        waitFor("[Alice] -> lobby");
        waitFor("[Bob] -> lobby");
        waitFor("[.Steve] -> lobby");
    }
}
