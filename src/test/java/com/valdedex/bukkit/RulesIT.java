/*
 * Checks the rules the command tests rest on: how long account locks and IP bans last, how
 * failures add up per IP, when sessions expire, how captcha input is compared, how the two-factor
 * step holds a player and counts wrong codes, and that a failing database call leaves commands
 * usable. Config edits cut durations to seconds, and wait lines slightly longer than them let them
 * run out.
 */
package com.valdedex.bukkit;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: login result codes, locks and bans, session expiry, captcha, TOTP, database errors. */
class RulesIT {

    @Test
    void lockExpiresAfterLockDuration() throws Exception {
        // One allowed attempt means a wrong password locks at once; 2500 ms after a 2-second lock
        // the right password logs in.
        try (Server s = new Server("    max-attempts: 5", "    max-attempts: 1", "lock-duration: 300", "lock-duration: 2")) {
            s.registered("Alice", "10.0.0.1").type("Alice /logout", "Alice /login wrong").waitFor("kicked: [ValdeDex] Your account is locked.");
            s.type("join Alice 10.0.0.1", "Alice /login secret1").waitFor("Try again in");
            s.type("wait 2500", "Alice /login secret1").waitFor("You are logged in.");
        }
    }

    @Test
    void failuresOfSeveralAccountsBanTheIp() throws Exception {
        try (Server s = new Server("ip-max-attempts: 10", "ip-max-attempts: 2", "base-delay: 1000", "base-delay: 0",
                "ip-ban-duration: 600", "ip-ban-duration: 2")) {
            s.registered("Alice", "10.0.0.1").registered("Bob", "10.0.0.1").type("Alice /logout", "Bob /logout");
            s.type("Alice /login wrong").waitFor("Attempts left: 4");
            s.type("Bob /login wrong").waitFor("[Bob] [ValdeDex] Wrong password!");
            s.type("Bob /login secret1").waitFor("[Bob] [ValdeDex] Your IP is banned.");
            s.type("join Carl 10.0.0.1").waitFor("[Carl] refused: [ValdeDex] Your IP is banned.");
            // An expired ban that listbans prunes takes the IP's failures with it
            s.type("wait 2100", "console valdedex listbans").waitFor("No IPs are currently banned.");
            // With the ban pruned, the IP's count starts again from zero, so one wrong password no
            // longer bans it.
            s.type("Bob /login wrong").waitFor("[Bob] [ValdeDex] Wrong password!");
            s.type("Bob /login secret1").waitFor("[Bob] You are logged in.");
        }
    }

    @Test
    void sessionEndsAfterTimeout() throws Exception {
        try (Server s = new Server("session-timeout: 3600", "session-timeout: 1")) {
            // A 1-second session timeout and a 2.1-second absence make even a same-IP rejoin ask
            // for the password.
            s.registered("Alice", "10.0.0.1").type("quit Alice", "wait 2100", "join Alice 10.0.0.1").waitFor("Log in with /login");
        }
    }

    @Test
    void captchaIgnoresCaseAndSpaces() throws Exception {
        // Letters-only codes are typed lower-case with a space after the first character and still
        // verify.
        try (Server s = new Server("captcha:\n  enabled: false", "captcha:\n  enabled: true", "type: mixed", "type: letters")) {
            s.type("join Alice 10.0.0.1");
            String code = s.waitFor("Captcha Code: ").replaceAll(".*Captcha Code: ", "").toLowerCase();
            s.type("Alice " + code.charAt(0) + " " + code.substring(1)).waitFor("Verified.");
        }
    }

    @Test
    void totpCodeIsOwedInTheHoldAndRecoveryCodesWorkOnce() throws Exception {
        try (Server s = new Server()) {
            s.type("console op Alice").registered("Alice", "10.0.0.1").type("Alice /totp enable secret1");
            String code = s.waitFor("Recovery codes: ").replaceAll(".*Recovery codes: ", "").split(", ")[0];
            s.type("quit Alice", "join Alice 10.0.0.2", "Alice /login secret1").waitFor("Enter your two-factor code");
            // While the code is owed, even an operator gets no admin completions; the line is
            // compared whole to prove it is empty.
            s.type("tab Alice /valdedex s");
            assertEquals("[Alice] tab:", s.waitFor("[Alice] tab:"));
            // Moving is undone by putting the player back at 0.5 64.0 0.5 in valdedex_limbo.
            s.type("move Alice 9 70 9").waitFor("[Alice] -> valdedex_limbo 0.5 64.0 0.5");
            // Leaving while the code is owed drops the session, so a rejoin asks for the password
            s.type("quit Alice", "join Alice 10.0.0.1").waitFor("Log in with /login");
            s.type("Alice /login secret1").waitFor("Enter your two-factor code");
            s.type("Alice /totp " + code).waitFor("[Alice] [ValdeDex] You are logged in.");
            s.waitFor("[Alice] -> world 0.5 64.0 0.5");
            s.waitFor("[Alice] gamemode: SURVIVAL");
            s.type("tab Alice /valdedex s").waitFor("[Alice] tab: status");
            s.type("quit Alice", "join Alice 10.0.0.2", "Alice /login secret1").waitFor("Enter your two-factor code");
            // A recovery code is accepted only once.
            s.type("Alice /totp " + code).waitFor("Wrong code.");
            // Wrong codes count as failed logins
            for (int i = 0; i < 3; i++) s.type("Alice /totp wrong1").waitFor("Wrong code.");
            s.type("Alice /totp wrong1").waitFor("[Alice] kicked: [ValdeDex] Your account is locked.");
        }
    }

    @Test
    void aFailedDatabaseCallLeavesLoginAndRegisterUsable() throws Exception {
        try (Server s = new Server()) {
            s.registered("Alice", "10.0.0.1").type("Alice /logout", "join Bob 10.0.0.2").waitFor("[Bob] [ValdeDex] Register with");
            String db = "jdbc:sqlite:" + new File(s.folder, "plugins/ValdeDex/database.db");
            try (Connection c = DriverManager.getConnection(db)) {
                // Renaming the accounts table from outside makes the plugin's next calls fail; it
                // is renamed back once they have answered.
                c.createStatement().execute("ALTER TABLE valdedex_accounts RENAME TO away");
                s.type("Alice /login secret1", "Bob /register secret1 secret1").waitFor("[Bob] [ValdeDex] An error occurred.");
                // The pause lets Alice's login fail too before the table returns.
                s.type("wait 500");
                c.createStatement().execute("ALTER TABLE away RENAME TO valdedex_accounts");
            }
            // With the table back, both commands succeed, so neither failure left the player
            // unable to log in or register.
            s.type("Alice /login secret1").waitFor("[Alice] You are logged in.");
            s.type("Bob /register secret1 secret1").waitFor("[Bob] You are registered.");
        }
    }
}
