package com.valdedex.bungee;

import standin.bungee.StandInBungee;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.fail;

/** The built plug-in jar in the stand-in BungeeCord proxy, and the lines that proxy prints. */
final class ProxyRun implements AutoCloseable {

    final File dataFolder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInBungee proxy;
    private int seen;

    ProxyRun(File serverFolder) throws Exception {
        this(serverFolder, "ValdeDex v1.0.6 enabled on BungeeCord!");
    }

    /** Starts the proxy and waits for the line that tells how enabling went. */
    ProxyRun(File serverFolder, String enabled) throws Exception {
        dataFolder = new File(serverFolder, "plugins/ValdeDex");
        proxy = new StandInBungee(new File(System.getProperty("plugin.jar")), serverFolder,
                new PrintStream(printed, true, StandardCharsets.UTF_8));
        proxy.start();
        waitFor(enabled);
    }

    void line(String line) {
        proxy.line(line);
    }

    /** Types a line, then waits for the text it should bring. */
    String type(String line, String expected) throws InterruptedException {
        proxy.line(line);
        return waitFor(expected);
    }

    /** The first line holding text printed after the line last waited for (10 s at most). */
    String waitFor(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String all = printed.toString(StandardCharsets.UTF_8);
            String[] lines = all.substring(0, all.lastIndexOf('\n') + 1).split("\n");
            for (int i = seen; i < lines.length; i++) {
                if (lines[i].contains(text)) {
                    seen = i + 1;
                    return lines[i];
                }
            }
        }
        return fail("No line with \"" + text + "\" after line " + seen + " of:\n" + printed.toString(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        proxy.stop();
    }
}
