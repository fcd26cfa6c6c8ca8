// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** Reads a file; a missing file gives an empty configuration, as does one that is not a YAML map (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try { config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
        catch (IOException | RuntimeException ex) { Logger.getLogger("Server").severe("Cannot load " + file + ": " + ex.getMessage()); }
        return config;
    }

    public void loadFromString(String text) {
        Object root = new Yaml().load(text);
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a map");
        map.putAll(normalize(values));
    }

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }
}
