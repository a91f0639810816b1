/*
 * Writes timestamped lines to security.log in the given data folder without making callers wait on
 * disk. log() formats a line and puts it on a queue whose capacity is effectively unbounded. One
 * background daemon thread, started in the constructor, polls that queue and appends each line,
 * flushing after every write. shutdown() clears the running flag, after which the thread drains
 * what is left and closes the file.
 */
package com.valdedex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LoggerUtil {

    private final File logFile;
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final Thread writerThread;
    private volatile boolean running = true;

    public LoggerUtil(File dataFolder) {
        this.logFile = new File(dataFolder, "security.log");
        if (!logFile.exists()) {
            try {
                // A failure to create the file is ignored here; the FileWriter below opens in
                // append mode, which creates the file when it can.
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }

        writerThread = new Thread(() -> {
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                while (running || !queue.isEmpty()) {
                    try {
                        // The 500 ms timeout lets the loop recheck the running flag at least twice
                        // a second, even when nothing is being logged.
                        String msg = queue.poll(500, TimeUnit.MILLISECONDS);
                        if (msg != null) {
                            writer.println(msg);
                            writer.flush();
                        }
                    } catch (InterruptedException e) {
                        // shutdown() interrupted the wait; the loop goes on until the queue is empty.
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "ValdeDex-Logger");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    public void log(String message) {
        String timestamp = LocalDateTime.now().format(dateFormat);
        String formatted = "[" + timestamp + "] " + message;
        queue.offer(formatted);
    }

    /**
     * Sets the flag and interrupts the writer, then returns without waiting for it to write what
     * is still queued.
     */
    public void shutdown() {
        running = false;
        writerThread.interrupt();
    }
}
