package com.valdedex.core;

import com.valdedex.core.manager.CoreDatabaseManager;
import com.valdedex.core.model.PlayerData;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class CoreDatabaseManagerTest {

    @TempDir
    Path dir;

    /** The calls the proxies make, on one storage; the same on both. */
    private void accountLifecycle(CoreDatabaseManager db) {
        UUID uuid = UUID.randomUUID();
        // The IP embeds the random UUID, so the counts below see only this test's row, even on a
        // shared MySQL database.
        String ip = "ip-" + uuid;
        long before = System.currentTimeMillis();
        assertNull(db.getPlayerData(uuid).join());
        assertTrue(db.registerPlayer(uuid, "hash", ip).join());
        assertFalse(db.registerPlayer(uuid, "hash2", ip).join(), "one row per UUID");

        db.updateFailedAttempts(uuid, 2);
        db.updateLockStatus(uuid, true);
        db.setManualLogout(uuid, true);
        db.enableTOTP(uuid, "SECRET", "A1,B2");
        PlayerData data = db.getPlayerData(uuid).join();
        assertEquals("hash", data.getHashedPassword());
        assertEquals(ip, data.getHashedIP());
        assertEquals(2, data.getFailedAttempts());
        assertTrue(data.isLocked() && data.isManualLogout());
        assertEquals("SECRET", data.getTotpSecret());
        assertEquals("A1,B2", data.getRecoveryCodes());
        // before is read ahead of registerPlayer, so any login time stamped during this test
        // passes.
        assertTrue(data.getLastLogin() >= before);

        // The IP limit counts registrations made since the cutoff only.
        assertEquals(1, db.countIPRegistrations(ip, before - 1000).join());
        // A cutoff of 0 takes every registration. A cutoff one second in the future takes none,
        // because this row was stamped earlier.
        assertEquals(1, db.countIPRegistrations(ip, 0).join());
        assertEquals(0, db.countIPRegistrations(ip, System.currentTimeMillis() + 1000).join());
        assertEquals(0, db.countIPRegistrations("other", 0).join());

        db.disableTOTP(uuid);
        assertNull(db.getPlayerData(uuid).join().getTotpSecret());
        db.deletePlayer(uuid);
        assertNull(db.getPlayerData(uuid).join());
    }

    @Test
    void sqliteIsAFileInTheDataFolder() {
        // For SQLite the connection fields stay empty or zero; the database is expected as
        // database.db in the data folder.
        CoreDatabaseManager db = new CoreDatabaseManager("SQLITE", dir.toFile(), "", 0, "", "", "", 1);
        try {
            accountLifecycle(db);
        } finally {
            db.close();
        }
        assertTrue(new File(dir.toFile(), "database.db").isFile());
    }

    @Test
    void mysqlOnTheLocalMariaDb() throws Exception {
        CoreDatabaseManager db = new CoreDatabaseManager("MYSQL", dir.toFile(), "127.0.0.1", 3306, "test", "root", "", 2);
        try {
            accountLifecycle(db);
        } finally {
            db.close();
            // The table is dropped even when the lifecycle assertions fail, since this runs in the
            // finally block after close.
            try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
                conn.createStatement().executeUpdate("DROP TABLE valdedex_accounts");
            }
        }
    }
}
