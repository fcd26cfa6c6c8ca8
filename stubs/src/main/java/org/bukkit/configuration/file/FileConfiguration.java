// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration() { super(new LinkedHashMap<>()); }

    public abstract String saveToString();
}
