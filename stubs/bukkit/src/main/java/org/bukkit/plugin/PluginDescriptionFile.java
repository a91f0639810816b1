// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /** Reads plugin.yml: name, version and main are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            // Bukkit throws InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        // Taken as written, while Bukkit rejects names with characters other than letters, digits,
        // space, underscore, dot and dash, and turns spaces into underscores.
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        if (map.get("commands") instanceof Map) {
            ((Map<String, Object>) map.get("commands")).forEach((k, v) ->
                    commands.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map) {
            ((Map<String, Object>) map.get("permissions")).forEach((k, v) ->
                    permissions.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }

    /** Each command's own map: description, usage, aliases, permission, permission-message. */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Each permission's own map (its "default": true, false, op or not op), for the stand-in server. */
    public Map<String, Map<String, Object>> getPermissionMaps() { return permissions; }
}
