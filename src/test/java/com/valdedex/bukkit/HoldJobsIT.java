/*
 * Checks how a joining player is held until authenticated: the limbo world, prompts, blocked
 * actions, the login timeout, session resume, captcha, the anvil login window, and automatic login
 * for Bedrock and online-mode players. Each test starts a fresh Server, with config edits where a
 * feature is off by default.
 */
package com.valdedex.bukkit;

import org.junit.jupiter.api.Test;

/** K8 to K12: what happens to a player between joining and being logged in. */
class HoldJobsIT {

    @Test
    void k8JoinHold() throws Exception {
        // auth-time cut from 60 to 5 seconds makes Bob, who never logs in, get kicked within
        // waitFor's 10-second limit.
        try (Server s = new Server("auth-time: 60", "auth-time: 5")) {
            // Alice is made operator first, so the /valdedex sessions below is refused by the
            // hold, not by missing permission.
            s.type("console op Alice", "join Alice 10.0.0.1").waitFor("[Alice] -> valdedex_limbo");
            s.waitFor("[Alice] title: Register | /register <password> <password>");
            s.waitFor("[Alice] actionbar: Register with /register");
            s.waitFor("[Alice] bossbar: Time left");
            s.type("move Alice 5 70 5").waitFor("[Alice] -> valdedex_limbo");
            // Chat and a command each bring a Please log in reply; interacting and taking damage
            // are cancelled.
            s.type("Alice hi", "Alice /valdedex sessions", "interact Alice", "damage Alice");
            s.waitFor("Please log in");
            s.waitFor("Please log in");
            s.waitFor("interact: cancelled");
            s.waitFor("damage: cancelled");
            s.type("Alice /register secret1 secret1").waitFor("[Alice] -> world");
            s.type("Alice /valdedex sessions").waitFor("Sessions: 1");
            s.type("join Bob 10.0.0.2").waitFor("[Bob] kicked: You took too long to log in (5s).");
        }
    }

    @Test
    void k9SessionResume() throws Exception {
        try (Server s = new Server()) {
            // Rejoining from the same IP resumes the session; from another IP it does not.
            s.registered("Alice", "10.0.0.1").type("quit Alice", "join Alice 10.0.0.1").waitFor("Your session was resumed.");
            s.type("quit Alice", "join Alice 10.0.0.2").waitFor("Log in with /login");
        }
    }

    @Test
    void k10Captcha() throws Exception {
        try (Server s = new Server("captcha:\n  enabled: false", "captcha:\n  enabled: true")) {
            s.type("join Alice 10.0.0.1");
            String code = s.waitFor("Captcha Code: ").replaceAll(".*Captcha Code: ", "");
            s.type("Alice /register secret1 secret1").waitFor("Verification required!");
            // The captcha is answered as a chat line; a wrong code is rejected and the prompt
            // stays.
            s.type("Alice WRONG").waitFor("Wrong code, try again.");
            s.type("Alice " + code).waitFor("Verified.");
            s.waitFor("Register with /register");
            // repeat-hours 0: a solved captcha is not asked again
            s.type("Alice /register secret1 secret1").waitFor("You are registered.");
            s.type("quit Alice", "join Alice 10.0.0.2").waitFor("Log in with /login");
        }
    }

    @Test
    void k11AnvilGui() throws Exception {
        // This edit matches only the enabled line just before login-title, which turns on the
        // anvil window.
        try (Server s = new Server("  enabled: false\n  login-title", "  enabled: true\n  login-title")) {
            s.type("join Alice 10.0.0.1").waitFor("[Alice] window opened: Register");
            // The anvil text is the password and clicking slot 2 submits it; a short password is
            // rejected as on /register.
            s.type("anvil Alice abc", "click Alice 2").waitFor("between 6 and 32");
            s.type("anvil Alice secret1", "click Alice 2").waitFor("You are registered.");
            s.type("quit Alice", "join Alice 10.0.0.2").waitFor("[Alice] window opened: Login");
            // After a wrong password, and again after closing, the login window opens once more.
            s.type("anvil Alice wrong", "click Alice 2").waitFor("Wrong password!");
            s.waitFor("[Alice] window opened: Login");
            s.type("close Alice").waitFor("[Alice] window opened: Login");
            s.type("anvil Alice secret1", "click Alice 2").waitFor("You are logged in.");
        }
    }

    @Test
    void k12PremiumAndBedrock() throws Exception {
        // The edit enables the section after the online-mode comment; a Bedrock player, shown with
        // a dot-prefixed name, is then logged in without a password.
        try (Server s = new Server("  # On an online-mode server, every player skips login\n  enabled: false",
                "  enabled: true")) {
            s.type("join Bob 10.0.0.2 bedrock").waitFor("[.Bob] [ValdeDex] Welcome! You were logged in automatically.");
            s.type("join Dave 10.0.0.4").waitFor("[Dave] [ValdeDex] Register with");
            // An offline-mode Java player still has to register; after switching to online mode, a
            // Java player is logged in automatically.
            s.type("online-mode true", "join Carl 10.0.0.3").waitFor("[Carl] [ValdeDex] Welcome! You were logged in");
        }
    }
}
