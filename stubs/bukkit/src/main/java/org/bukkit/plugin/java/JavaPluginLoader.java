// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPluginLoader): builds, enables and disables a jar's plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private final Server server;

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    /** Reads plugin.yml and builds the main class; the data folder is plugins/<name> beside the jar. */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException("Jar does not contain plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        }
        File dataFolder = new File(file.getParentFile(), description.getName());
        return new PluginClassLoader(getClass().getClassLoader(), server, description, dataFolder, file).plugin;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Runs onDisable, then closes the plug-in's class loader. */
    public void disablePlugin(Plugin plugin) throws IOException {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            javaPlugin.setEnabled(false);
        } finally {
            ((PluginClassLoader) javaPlugin.getClass().getClassLoader()).close();
        }
    }
}
