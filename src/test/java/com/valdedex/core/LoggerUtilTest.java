/*
 * Feeds 2000 lines each to the proxy's CoreLoggerUtil and the server-side LoggerUtil, each in its
 * own folder. It calls shutdown straight after and then counts the lines in that folder's
 * security.log.
 */
package com.valdedex.core;

import com.valdedex.core.util.CoreLoggerUtil;
import com.valdedex.util.LoggerUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** security.log: what is still queued when the logger shuts down is written all the same. */
class LoggerUtilTest {

    @Test
    void shutdownWritesWhatIsQueued(@TempDir File folder) throws Exception {
        File proxy = new File(folder, "proxy"), bukkit = new File(folder, "bukkit");
        proxy.mkdir();
        bukkit.mkdir();
        CoreLoggerUtil core = new CoreLoggerUtil(proxy);
        check(proxy, core::log, core::shutdown);
        LoggerUtil util = new LoggerUtil(bukkit);
        check(bukkit, util::log, util::shutdown);
    }

    private static void check(File folder, Consumer<String> log, Runnable shutdown) throws Exception {
        for (int i = 0; i < 2000; i++) log.accept("LOGIN: Alice " + i);
        shutdown.run();
        File file = new File(folder, "security.log");
        long lines = 0;
        // Polls every 50 ms for up to 5 seconds, since the file may still be filling after
        // shutdown returns; the loop ends early once 2000 lines are there.
        for (long end = System.currentTimeMillis() + 5000; lines < 2000 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            lines = Files.readAllLines(file.toPath()).size();
        }
        assertEquals(2000, lines);
    }
}
