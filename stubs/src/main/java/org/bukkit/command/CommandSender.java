// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    String getName();
}
