// Stand-in for the BungeeCord proxy: the host that starts it (StandInProxy) and feeds it typed lines.
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * BungeeCord's plug-in class loader asks the system class loader for the API and the plug-in asks
 * for nothing else, as on a real proxy started with java -jar. So the proxy runs in a JVM of its
 * own whose class path is the stand-in and its dependencies only (never the plug-in's classes, which
 * a test class path holds). Lines go to its input; what it prints comes back to out.
 */
public class StandInBungee {

    private final File pluginJar;
    private final File serverFolder;
    private final PrintStream out;
    private Process process;
    private Writer input;
    private Thread output;

    public StandInBungee(File pluginJar, File serverFolder, PrintStream out) {
        this.pluginJar = pluginJar;
        this.serverFolder = serverFolder;
        this.out = out;
    }

    /** Starts the proxy, which copies the jar into <server folder>/plugins and enables it from there. */
    public void start() throws IOException {
        String classPath;
        try (InputStream in = StandInBungee.class.getResourceAsStream("classpath.txt")) {
            // classpath.txt is written at build time: the runtime dependencies of this module
            classPath = new File(StandInBungee.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    + File.pathSeparator + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        process = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                StandInProxy.class.getName(), pluginJar.getAbsolutePath(), serverFolder.getAbsolutePath()))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) out.println(line);
            } catch (IOException ignored) { }
        }, "StandIn-Output");
        output.start();
    }

    /** One typed line (see StandInProxy.line); the proxy takes the lines in order. */
    public void line(String line) {
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException e) {
            out.println("[stand-in] the proxy has stopped: " + e.getMessage());
        }
    }

    /** Disables the plug-in, stops the proxy and waits until all it printed has reached out. */
    public void stop() {
        line("stop");
        try {
            input.close();
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
            output.join();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** args: [0] plug-in jar, [1] server folder. Reads typed lines until stop or end of input. */
    public static void main(String[] args) throws IOException {
        StandInBungee host = new StandInBungee(new File(args[0]), new File(args[1]), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            host.line(line);
        }
        host.stop();
    }
}
