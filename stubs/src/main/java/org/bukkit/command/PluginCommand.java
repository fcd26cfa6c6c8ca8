// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that plugin.yml declares; it runs through the executor that the plug-in sets. */
public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, Plugin plugin) { this.usage = usage; this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null) { sender.sendMessage("Unknown command."); return; }
        if (!executor.onCommand(sender, this, label, args) && usage != null) sender.sendMessage(usage.replace("<command>", label));
    }
}
