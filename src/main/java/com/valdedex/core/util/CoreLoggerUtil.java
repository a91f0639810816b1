package com.valdedex.core.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous file logger backed by a single writer thread.
 *
 * Log entries are queued and written off the calling thread so that
 * logging never blocks the caller.
 *
 * The writer thread is a daemon; it is stopped by calling
 * {@link #shutdown()}.
 */
public class CoreLoggerUtil {

    private final File              logFile;
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final BlockingQueue<String> queue   = new LinkedBlockingQueue<>();

    private final Thread writerThread;
    private volatile boolean running = true;

    public CoreLoggerUtil(File dataFolder) {
        this.logFile = new File(dataFolder, "security.log");

        // If this fails, the writer thread's append-mode FileWriter tries to create the file
        // again.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException ignored) { }
        }

        writerThread = new Thread(() -> {
            // Append mode keeps entries from earlier runs in the same file.
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                // keep polling until shutdown has been requested AND the queue is drained
                while (running || !queue.isEmpty()) {
                    try {
                        // The 500 ms timeout lets the loop recheck the running flag even when no
                        // entries arrive.
                        String msg = queue.poll(500, TimeUnit.MILLISECONDS);
                        if (msg != null) {
                            writer.println(msg);
                            // Flushed after every line so entries reach the file even if the JVM
                            // stops this daemon thread abruptly.
                            writer.flush();
                        }
                    } catch (InterruptedException e) {
                        // Reached when shutdown() interrupts a poll; with running now false, the
                        // loop ends once the queue is drained.
                    }
                }
            } catch (IOException e) {
                // If the file cannot be opened, the thread ends here and nothing more is written.
                e.printStackTrace();
            }
        }, "ValdeDex-Logger");

        // As a daemon, this thread does not keep the JVM running.
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * Enqueues a log entry. Thread-safe; never blocks the caller.
     *
     * @param message The message to log.
     */
    public void log(String message) {
        // The queue is unbounded, so offer() always succeeds. The timestamp is the time of the
        // call, not the time of the write.
        queue.offer("[" + LocalDateTime.now().format(dateFormat) + "] " + message);
    }

    /**
     * Signals the writer thread to stop.
     *
     * Interrupts the thread if it is blocked on {@code queue.poll()} so that
     * it wakes up immediately rather than waiting out the full 500 ms timeout.
     */
    public void shutdown() {
        running = false;
        // Wake the thread if it is sleeping inside queue.poll()
        writerThread.interrupt();
    }
}
