// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
}
