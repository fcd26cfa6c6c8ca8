// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
