// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder {
    String getName();
    UUID getUniqueId();
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    void closeInventory();
}
