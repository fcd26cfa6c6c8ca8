// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
