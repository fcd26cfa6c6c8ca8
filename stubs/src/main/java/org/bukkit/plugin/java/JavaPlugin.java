// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class; the host names it and gives it its folder plugins/NAME/. */
public class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private boolean enabled;
    private YamlConfiguration config;

    public final void init(Server server, String name) {
        this.server = server; this.name = name;
        this.dataFolder = new File(server.getFolder(), "plugins/" + name);
    }

    public void onEnable() { }
    public void onDisable() { }

    @Override public final String getName() { return name; }
    @Override public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return Logger.getLogger(name); }
    public final PluginCommand getCommand(String command) { return server.getCommand(command, this); }

    /** Marks the plug-in enabled before onEnable and disabled before onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    /** Copies config.yml from the plug-in's jar unless the data folder has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException ex) { getLogger().severe("Cannot save config.yml: " + ex.getMessage()); }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
}
