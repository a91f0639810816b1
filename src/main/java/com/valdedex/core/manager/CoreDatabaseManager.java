/*
 * Stores player accounts in one SQL table, using SQLite in the data folder or MariaDB, through a
 * HikariCP pool. The constructor opens the pool and creates the table; if that fails, the pool is
 * closed and construction throws. Reads go through query and writes through update, which both run
 * on a single daemon thread, so these calls execute one at a time in submission order. Their
 * futures fail with a CompletionException on SQL errors. close drains that queue before closing
 * the pool.
 */
package com.valdedex.core.manager;

import com.valdedex.core.model.PlayerData;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The accounts table, in SQLite (a file in the data folder) or MySQL/MariaDB, behind a HikariCP
 * pool. Every call runs on one database thread, in the order the calls were made, and answers
 * with a future. The Bukkit side's DatabaseManager extends this class and shares the table.
 */
public class CoreDatabaseManager {

    /**
     * Protected so subclasses can write their own statements against the same table.
     */
    protected static final String TABLE = "valdedex_accounts";

    private final HikariDataSource dataSource;
    /**
     * With one thread, calls through query and update never overlap, so a write issued before a
     * read is visible to it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ValdeDex-Database");
        t.setDaemon(true);
        return t;
    });

    public CoreDatabaseManager(String type, File dataFolder, String host, int port, String database,
                               String username, String password, int poolSize) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("ValdeDex");
        // Any type other than MYSQL, compared case-insensitively, falls back to the local SQLite
        // file.
        if (type.equalsIgnoreCase("MYSQL")) {
            // MySQL servers are reached through the MariaDB driver and a jdbc:mariadb URL;
            // poolSize applies only here.
            config.setDriverClassName("org.mariadb.jdbc.Driver");
            config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database);
            config.setUsername(username);
            config.setPassword(password);
            config.setMaximumPoolSize(poolSize);
        } else {
            // One connection: SQLite allows a single writer at a time.
            config.setDriverClassName("org.sqlite.JDBC");
            // database.db inside dataFolder, made absolute so the working directory does not
            // matter.
            config.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "database.db").getAbsolutePath());
            config.setMaximumPoolSize(1);
        }
        dataSource = new HikariDataSource(config);
        // An existing table is left as it is. The uuid column holds the 36-character UUID string
        // as primary key, so there is one row per player.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                     + "uuid VARCHAR(36) PRIMARY KEY, "
                     + "password VARCHAR(255) NOT NULL, "
                     + "ip VARCHAR(64), "
                     + "registered_at BIGINT NOT NULL DEFAULT 0, "
                     + "last_login BIGINT NOT NULL DEFAULT 0, "
                     + "failed_attempts INT NOT NULL DEFAULT 0, "
                     + "locked BOOLEAN NOT NULL DEFAULT FALSE, "
                     + "manual_logout BOOLEAN NOT NULL DEFAULT FALSE, "
                     + "totp_secret VARCHAR(64), "
                     + "recovery_codes TEXT, "
                     + "email VARCHAR(255), "
                     + "captcha_time BIGINT NOT NULL DEFAULT 0)")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            // The pool is closed before throwing so a failed start leaves no connections open.
            dataSource.close();
            throw new IllegalStateException("Could not open the database", e);
        }
    }

    /** Reads one value from a query's result set. */
    @FunctionalInterface
    protected interface ResultReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /** Runs a query with its values as parameters and reads the result on the database thread. */
    protected <T> CompletableFuture<T> query(String sql, ResultReader<T> reader, Object... params) {
        // The reader runs inside the try while the result set is still open, so it must not keep
        // the ResultSet for later.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = prepare(conn, sql, params);
                 ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            } catch (SQLException e) {
                // Wrapping fails the returned future with the SQLException as its cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Runs an insert, update or delete; answers the number of rows changed. */
    protected CompletableFuture<Integer> update(String sql, Object... params) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = prepare(conn, sql, params)) {
                // Answers 0 when no row matched, as for a player without an account.
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds the first ?; values are bound, and only
        // TABLE is spliced into the SQL.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    public CompletableFuture<PlayerData> getPlayerData(UUID uuid) {
        // Answers null when no row exists; registered_at, email and captcha_time are not read into
        // PlayerData.
        return query("SELECT * FROM " + TABLE + " WHERE uuid = ?", rs -> !rs.next() ? null : new PlayerData(
                rs.getString("password"),
                rs.getString("ip"),
                rs.getLong("last_login"),
                rs.getInt("failed_attempts"),
                rs.getBoolean("locked"),
                rs.getBoolean("manual_logout"),
                rs.getString("totp_secret"),
                rs.getString("recovery_codes")), uuid.toString());
    }

    /** Answers false when the row could not be stored, for example when the UUID already has one. */
    public CompletableFuture<Boolean> registerPlayer(UUID uuid, String hashedPassword, String hashedIP) {
        // One timestamp for registered_at and last_login, so a new account's first login equals
        // its registration time.
        long now = System.currentTimeMillis();
        // Any failure, such as a duplicate primary key, becomes false instead of a failed future.
        return update("INSERT INTO " + TABLE + " (uuid, password, ip, registered_at, last_login) VALUES (?, ?, ?, ?, ?)",
                uuid.toString(), hashedPassword, hashedIP, now, now)
                .thenApply(rows -> rows > 0)
                .exceptionally(e -> false);
    }

    public CompletableFuture<Integer> updatePassword(UUID uuid, String hashedPassword) {
        return update("UPDATE " + TABLE + " SET password = ? WHERE uuid = ?", hashedPassword, uuid.toString());
    }

    public CompletableFuture<Integer> updateIP(UUID uuid, String hashedIP) {
        return update("UPDATE " + TABLE + " SET ip = ? WHERE uuid = ?", hashedIP, uuid.toString());
    }

    public CompletableFuture<Integer> updateLastLogin(UUID uuid) {
        // The timestamp is taken when the call is made, not when the queued update runs.
        return update("UPDATE " + TABLE + " SET last_login = ? WHERE uuid = ?", System.currentTimeMillis(), uuid.toString());
    }

    public CompletableFuture<Integer> updateFailedAttempts(UUID uuid, int attempts) {
        return update("UPDATE " + TABLE + " SET failed_attempts = ? WHERE uuid = ?", attempts, uuid.toString());
    }

    public CompletableFuture<Integer> updateLockStatus(UUID uuid, boolean locked) {
        return update("UPDATE " + TABLE + " SET locked = ? WHERE uuid = ?", locked, uuid.toString());
    }

    public CompletableFuture<Integer> setManualLogout(UUID uuid, boolean manualLogout) {
        return update("UPDATE " + TABLE + " SET manual_logout = ? WHERE uuid = ?", manualLogout, uuid.toString());
    }

    public CompletableFuture<Integer> enableTOTP(UUID uuid, String secret, String recoveryCodes) {
        return update("UPDATE " + TABLE + " SET totp_secret = ?, recovery_codes = ? WHERE uuid = ?",
                secret, recoveryCodes, uuid.toString());
    }

    /**
     * Both TOTP columns become NULL, which getPlayerData then reads back as null.
     */
    public CompletableFuture<Integer> disableTOTP(UUID uuid) {
        return update("UPDATE " + TABLE + " SET totp_secret = NULL, recovery_codes = NULL WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Integer> deletePlayer(UUID uuid) {
        return update("DELETE FROM " + TABLE + " WHERE uuid = ?", uuid.toString());
    }

    /** Counts the accounts registered from this hashed IP since cutoff (milliseconds). */
    public CompletableFuture<Integer> countIPRegistrations(String hashedIP, long cutoff) {
        // COUNT(*) yields one row; only rows with registered_at at or after cutoff count, so now
        // minus 86,400,000 counts the last day.
        return query("SELECT COUNT(*) FROM " + TABLE + " WHERE ip = ? AND registered_at >= ?",
                rs -> rs.next() ? rs.getInt(1) : 0, hashedIP, cutoff);
    }

    /** Finishes the queued calls, then closes the pool. */
    public void close() {
        // shutdown rejects new calls but still runs the queued ones.
        executor.shutdown();
        try {
            // Waits at most 5 seconds; the pool is closed afterwards even if calls remain.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        dataSource.close();
    }
}
