/*
 * Checks join screening, the /valdedex admin command and the plugin messages a proxy sends to log
 * players in and out here. Each test runs a fresh Server with the config edits given and awaits
 * replies in the order typed.
 */
package com.valdedex.bukkit;

import org.junit.jupiter.api.Test;

/** K13 to K15: join screening, the admin command and the proxy backend channel. */
class AdminJobsIT {

    @Test
    void k13JoinScreening() throws Exception {
        try (Server s = new Server("vpn-check:\n  enabled: false", "vpn-check:\n  enabled: true")) {
            s.type("join ab 10.0.0.9").waitFor("[ab] refused: [ValdeDex] Your nickname is not allowed.");
            s.type("join Vic 203.0.113.7").waitFor("[Vic] [ValdeDex] Register with");
            // A second join under a name already online is refused, even from another IP.
            s.type("join Alice 10.0.0.1", "join Alice 10.0.0.5").waitFor("[Alice] refused: [ValdeDex] A player with this name");
            s.type("join Alice 10.0.0.5", "join Alice 10.0.0.5").waitFor("[Alice] refused: [ValdeDex] Too many attempts");
            s.type("join Zed 10.0.0.5").waitFor("[Zed] refused: [ValdeDex] Your IP is banned.");
            // With anti-bot on, the fourth quick join from one IP is refused.
            s.type("console valdedex antibot on", "join Bot1 10.0.0.7", "join Bot2 10.0.0.7", "join Bot3 10.0.0.7", "join Bot4 10.0.0.7");
            s.waitFor("[Bot4] refused: [ValdeDex] Too many connections");
        }
    }

    @Test
    void k14AdminCommand() throws Exception {
        try (Server s = new Server()) {
            s.registered("Alice", "10.0.0.1").registered("Bob", "10.0.0.2");
            s.type("Bob /valdedex reload").waitFor("[Bob] [ValdeDex] You do not have permission.");
            s.type("tab console valdedex re").waitFor("tab: reload, resetattempts");
            s.type("console valdedex").waitFor("ValdeDex Admin Commands");
            s.type("console valdedex reload").waitFor("ValdeDex successfully reloaded!");
            s.type("console valdedex status Alice").waitFor("Logged In: Yes");
            // Both registered players are logged in, so two sessions are counted.
            s.type("console valdedex sessions").waitFor("Sessions: 2");
            s.type("console valdedex ipinfo 10.0.0.1").waitFor("Registered accounts: 1");
            s.type("console valdedex alts Alice").waitFor("No alt accounts");
            s.type("console valdedex antibot off").waitFor("Anti-bot protection disabled!");
            s.type("console valdedex spawnteleport on").waitFor("Spawn teleport on join enabled!");
            // setspawn and setloginarea use a player's position, so Alice types them after the
            // console makes her operator.
            s.type("console op Alice", "Alice /valdedex setspawn").waitFor("Login spawn set!");
            s.type("Alice /valdedex setloginarea").waitFor("Login area set!");
            // Only the start of each listbans entry is checked, not what follows the separator.
            s.type("console valdedex tempbanip Bob", "console valdedex listbans").waitFor("10.0.0.2 - ");
            s.type("console valdedex unbanip 10.0.0.2").waitFor("IP 10.0.0.2 has been unbanned.");
            s.type("console valdedex resetattempts Alice").waitFor("Reset failed login attempts for Alice");
            s.type("console valdedex forcepassword Alice secret9").waitFor("Password changed for Alice.");
            s.type("console valdedex unregister Bob").waitFor("Player Bob has been unregistered.");
        }
    }

    @Test
    void k15ProxyBackend() throws Exception {
        try (Server s = new Server("proxy:\n  enabled: false", "proxy:\n  enabled: true")) {
            String uuid = Server.uuid("Alice");
            s.type("join Alice 10.0.0.1").waitFor("Register with");
            // Server.uuid's offline-mode UUID identifies the player; an AUTH with the wrong token
            // changes nothing, so chat stays blocked.
            s.type("message Alice AUTH " + uuid + " WRONG", "Alice hi").waitFor("Please log in");
            // The token CHANGE_ME is accepted under this config and logs the player in without a
            // password.
            s.type("message Alice AUTH " + uuid + " CHANGE_ME").waitFor("You are logged in.");
            s.type("Alice hi").waitFor("<Alice> hi");
            s.type("message Alice LOGOUT " + uuid + " CHANGE_ME", "Alice hi").waitFor("Please log in");
        }
    }
}
