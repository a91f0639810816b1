// Stand-in for Bukkit's plug-in class loader (org.bukkit.plugin.java.PluginClassLoader): one per plug-in jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Looks in the plug-in's jar first and only then in the server's class path, so that the jar's
 * own classes and libraries win even when the server's class path holds copies of them.
 */
final class PluginClassLoader extends URLClassLoader {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    final JavaPlugin plugin;

    PluginClassLoader(ClassLoader parent, Server server, PluginDescriptionFile description, File dataFolder, File file)
            throws MalformedURLException, ReflectiveOperationException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        Class<?> main = Class.forName(description.getMain(), true, this);
        this.plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    void initialize(JavaPlugin javaPlugin) {
        javaPlugin.init(server, description, dataFolder, this);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notInJar) {
                    // the server's class path answers below
                }
            }
            if (c == null) c = super.loadClass(name, false);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
