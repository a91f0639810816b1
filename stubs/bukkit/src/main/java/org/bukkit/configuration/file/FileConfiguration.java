// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): dotted-path values and defaults.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Values live in nested maps, sections being maps. A value missing here falls back to the
 * defaults (addDefault), except where the caller passes its own default.
 */
public abstract class FileConfiguration {

    final Map<String, Object> map = new LinkedHashMap<>();
    final Map<String, Object> defaults = new LinkedHashMap<>();
    boolean copyDefaults;
    String header;

    /**
     * A section comes back as a plain Map here, where Bukkit gives a ConfigurationSection.
     */
    public Object get(String path) { return get(path, find(defaults, path)); }

    public Object get(String path, Object def) {
        Object value = find(map, path);
        return value != null ? value : def;
    }

    public String getString(String path) {
        Object def = find(defaults, path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, number(find(defaults, path)).intValue()); }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path) { return getLong(path, number(find(defaults, path)).longValue()); }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, number(find(defaults, path)).doubleValue()); }

    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, Boolean.TRUE.equals(find(defaults, path))); }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The strings and plain values of the list at path; empty when there is none. */
    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> result = new ArrayList<>();
        if (!(value instanceof List)) return result;
        for (Object o : (List<?>) value) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /** Set in this configuration itself (or, with copyDefaults, in its defaults). */
    public boolean isSet(String path) { return (copyDefaults ? get(path) : find(map, path)) != null; }

    public void set(String path, Object value) { put(map, path, value); }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        if (copyDefaults) collectKeys(defaults, "", deep, keys);
        return keys;
    }

    public void addDefault(String path, Object value) { put(defaults, path, value); }

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader in = new BufferedReader(reader)) {
            loadFromString(in.lines().collect(Collectors.joining("\n")));
        }
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /**
     * An empty path looks up the key "" here, whereas Bukkit's get("") answers the configuration
     * itself.
     */
    private static Object find(Map<String, Object> root, String path) {
        Object current = root;
        // The separator is always '.' here; Bukkit lets options().pathSeparator() change it.
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                section.put(keys[i], next);
            }
            section = (Map<String, Object>) next;
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : 0;
    }

    private static void collectKeys(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> e : section.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof Map) {
                collectKeys((Map<?, ?>) e.getValue(), prefix + e.getKey() + ".", true, keys);
            }
        }
    }
}
