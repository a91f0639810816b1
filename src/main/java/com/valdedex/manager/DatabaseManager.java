package com.valdedex.manager;

import com.valdedex.ValdeDex;
import com.valdedex.core.manager.CoreDatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The Bukkit side's view of the shared accounts table: CoreDatabaseManager configured from the
 * database section of config.yml, plus the calls only this side makes.
 */
public class DatabaseManager extends CoreDatabaseManager {

    public DatabaseManager(ValdeDex plugin) {
        this(plugin, plugin.getConfig());
    }

    private DatabaseManager(ValdeDex plugin, FileConfiguration config) {
        super(config.getString("database.type", "SQLITE"),
                plugin.getDataFolder(),
                config.getString("database.mysql.host", "localhost"),
                config.getInt("database.mysql.port", 3306),
                config.getString("database.mysql.database", "valdedex"),
                config.getString("database.mysql.username", "root"),
                config.getString("database.mysql.password", ""),
                config.getInt("database.mysql.pool-size", 10));
    }

    /** The stored password hash, or null when the player has no account. */
    public CompletableFuture<String> getPassword(UUID uuid) {
        return query("SELECT password FROM " + TABLE + " WHERE uuid = ?",
                rs -> rs.next() ? rs.getString(1) : null, uuid.toString());
    }

    public CompletableFuture<List<String>> getUUIDsByHashedIP(String hashedIP) {
        return query("SELECT uuid FROM " + TABLE + " WHERE ip = ?", rs -> {
            List<String> uuids = new ArrayList<>();
            while (rs.next()) uuids.add(rs.getString(1));
            return uuids;
        }, hashedIP);
    }

    /** Counts every account ever registered from this hashed IP. */
    public CompletableFuture<Integer> countIPRegistrations(String hashedIP) {
        return countIPRegistrations(hashedIP, 0L);
    }

    /** When the player last solved a captcha, in milliseconds; 0 when never. */
    public CompletableFuture<Long> getCaptchaTime(UUID uuid) {
        return query("SELECT captcha_time FROM " + TABLE + " WHERE uuid = ?",
                rs -> rs.next() ? rs.getLong(1) : 0L, uuid.toString());
    }

    public CompletableFuture<Integer> updateCaptchaTime(UUID uuid) {
        return update("UPDATE " + TABLE + " SET captcha_time = ? WHERE uuid = ?",
                System.currentTimeMillis(), uuid.toString());
    }

    /** The contact address stored by /email add, or null. */
    public CompletableFuture<String> getEmail(UUID uuid) {
        return query("SELECT email FROM " + TABLE + " WHERE uuid = ?",
                rs -> rs.next() ? rs.getString(1) : null, uuid.toString());
    }

    public CompletableFuture<Integer> setEmail(UUID uuid, String email) {
        return update("UPDATE " + TABLE + " SET email = ? WHERE uuid = ?", email, uuid.toString());
    }
}
