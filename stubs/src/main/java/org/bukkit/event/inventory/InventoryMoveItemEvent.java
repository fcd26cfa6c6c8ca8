// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

/** A hopper moving an item from one inventory to another. */
public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source, destination;

    public InventoryMoveItemEvent(Inventory source, Inventory destination) { this.source = source; this.destination = destination; }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
}
