/*
 * Runs the built plugin in a fresh Server per test, optionally with config.yml edits, and checks
 * the commands a player types: register, login, logout, changepassword, unregister,
 * destroysession, email and totp. Typed lines go in as a batch, and the waits after them must find
 * their replies in that order, because each waitFor only searches past the last line it matched.
 */
package com.valdedex.bukkit;

import com.valdedex.TotpCodes;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** K1 to K7: enabling, and the account commands a player types. */
class AccountJobsIT {

    @Test
    void k1EnableAndDisable() throws Exception {
        try (Server s = new Server()) {
            File data = new File(s.folder, "plugins/ValdeDex");
            // Enabling must already have written the config, the messages and the database into
            // the plugin folder.
            for (String f : new String[] {"config.yml", "messages.yml", "database.db"}) assertTrue(new File(data, f).isFile(), f);
            s.type("tab console ");
            // The whole completion line is compared, so adding or renaming any command the console
            // can complete breaks this assertion.
            assertEquals("[console] tab: changepassword, destroysession, email, login, logout, register, totp, unregister, valdedex",
                s.waitFor("tab:"));
            s.type("join Alice 10.0.0.1").waitFor("[Alice] [ValdeDex] Register with /register");
            s.type("stop").waitFor("ValdeDex has been disabled!");
        }
    }

    @Test
    void k2Register() throws Exception {
        try (Server s = new Server("ip-limit-registrations: 3", "ip-limit-registrations: 1")) {
            // The three waits below must see their replies in this order: no arguments, a password
            // that is too short, then a mismatched confirmation.
            s.type("join Alice 10.0.0.1", "Alice /register", "Alice /register abc abc", "Alice /register secret1 secret2");
            s.waitFor("Usage: /register");
            s.waitFor("between 6 and 32");
            s.waitFor("do not match");
            s.type("Alice /register secret1 secret1").waitFor("You are registered.");
            s.waitFor("[Alice] -> world");
            s.type("Alice /register secret1 secret1").waitFor("You are already registered.");
            s.type("join Bob 10.0.0.1", "Bob /register secret1 secret1").waitFor("[Bob] [ValdeDex] Too many accounts");
        }
    }

    @Test
    void k3Login() throws Exception {
        // With max-attempts at 2, one wrong password leaves 1 attempt and the second locks the
        // account and kicks the player.
        try (Server s = new Server("    max-attempts: 5", "    max-attempts: 2")) {
            s.type("join Bob 10.0.0.2", "Bob /login secret1").waitFor("You are not registered.");
            s.registered("Alice", "10.0.0.1").type("Alice /login secret1").waitFor("You are already logged in.");
            // A rejoin from a different IP is not resumed, so the password is asked for again.
            s.type("quit Alice", "join Alice 10.0.0.3", "Alice /login wrong").waitFor("Attempts left: 1");
            s.type("Alice /login wrong").waitFor("[Alice] kicked: [ValdeDex] Your account is locked.");
            s.type("join Alice 10.0.0.3", "Alice /login secret1").waitFor("Your account is locked. Try again in");
            // After the console bans her current IP, the next login reports the ban rather than
            // the lock.
            s.type("console valdedex tempbanip Alice", "Alice /login secret1").waitFor("Your IP is banned.");
        }
    }

    @Test
    void k4LogoutChangePasswordUnregister() throws Exception {
        try (Server s = new Server()) {
            s.registered("Alice", "10.0.0.1").type("Alice /logout").waitFor("You are logged out.");
            // After logout, /email is held back until the player logs in again.
            s.type("Alice /email show").waitFor("Please log in");
            s.type("Alice /login secret1").waitFor("You are logged in.");
            s.type("Alice /changepassword wrong secret2").waitFor("Wrong password.");
            s.type("Alice /changepassword secret1 secret2").waitFor("Your password has been changed.");
            // The old password is now just a failed attempt.
            s.type("Alice /logout", "Alice /login secret1").waitFor("Attempts left");
            s.type("Alice /login secret2").waitFor("You are logged in.");
            s.type("Alice /unregister secret2").waitFor("Your account has been removed.");
            s.waitFor("Register with /register");
        }
    }

    @Test
    void k5DestroySession() throws Exception {
        try (Server s = new Server()) {
            // Ending the session kicks the player, and even a same-IP rejoin must log in again
            // instead of being resumed.
            s.registered("Alice", "10.0.0.1").type("Alice /destroysession").waitFor("[Alice] kicked: [ValdeDex] Your session has been ended");
            s.type("join Alice 10.0.0.1").waitFor("Log in with /login");
        }
    }

    @Test
    void k6Email() throws Exception {
        try (Server s = new Server()) {
            s.registered("Alice", "10.0.0.1").type("Alice /email show").waitFor("You have no email address set.");
            s.type("Alice /email add nope nope").waitFor("not a valid email address");
            s.type("Alice /email add a@b.cc a@b.dd").waitFor("The addresses do not match.");
            s.type("Alice /email add a@b.cc a@b.cc").waitFor("Your email address has been saved.");
            s.type("Alice /email show").waitFor("Your email address: a@b.cc");
            s.type("tab Alice /email ").waitFor("tab: add, show");
        }
    }

    @Test
    void k7Totp() throws Exception {
        try (Server s = new Server()) {
            s.registered("Alice", "10.0.0.1").type("Alice /totp enable secret1");
            String qr = s.waitFor("QR code: https://");
            String secret = s.waitFor("Secret: ").replaceAll(".*Secret: ", "");
            // The QR link must carry this otpauth URI, URL-encoded, as its data parameter; the
            // trailing & checks that the value ends there. algorithm=SHA256 matches the HMAC that
            // TotpCodes uses.
            String uri = "otpauth://totp/ValdeDex:Alice?secret=" + secret + "&issuer=ValdeDex&algorithm=SHA256";
            assertTrue(qr.contains("data=" + URLEncoder.encode(uri, StandardCharsets.UTF_8) + "&"), qr);
            // Recovery codes arrive on one comma-separated line; the first is used later in place
            // of a time-based code.
            String[] codes = s.waitFor("Recovery codes: ").replaceAll(".*Recovery codes: ", "").split(", ");
            s.type("Alice /logout", "Alice /login secret1").waitFor("Enter your two-factor code");
            s.type("Alice hello").waitFor("Please log in");
            s.type("Alice /totp " + codes[0]).waitFor("[Alice] [ValdeDex] You are logged in.");
            s.type("Alice hello").waitFor("<Alice> hello");
            // Disabling needs a current time-based code computed from the secret shown above.
            s.type("Alice /totp disable " + TotpCodes.now(secret)).waitFor("Two-factor authentication disabled.");
        }
    }
}
