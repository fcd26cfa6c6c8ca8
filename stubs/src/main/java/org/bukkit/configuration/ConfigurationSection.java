// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map of values addressed by dot-separated paths; nested maps are sections. */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    /**
     * An empty path looks up the key "" in this map, whereas Bukkit returns the section itself for
     * an empty path.
     */
    public Object get(String path) {
        Object current = map;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) return null;
            current = section.get(part);
        }
        return current;
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object value = get(path); return value == null || value instanceof Map ? def : value.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object value : list) if (value != null) out.add(value.toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null; }

    /** The values directly in this section. */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }

    /** Only the keys directly in this section. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.get(parts[i]) instanceof Map)) section.put(parts[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(parts[i]);
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value instanceof Map<?, ?> m ? normalize(m) : value);
    }

    /** Copies a map with its keys as strings, nested maps included. */
    protected static Map<String, Object> normalize(Map<?, ?> source) {
        Map<String, Object> out = new LinkedHashMap<>();
        source.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map<?, ?> m ? normalize(m) : value));
        return out;
    }
}
