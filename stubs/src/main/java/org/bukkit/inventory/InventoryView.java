// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** A menu as one player sees it: raw slots are the top inventory's, then the player's 36 slots. */
public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) { this.player = player; this.top = top; }

    public Player getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }

    /** The inventory a raw slot lies in, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot >= 0 && rawSlot < top.getSize()) return top;
        return rawSlot >= top.getSize() && rawSlot < top.getSize() + 36 ? getBottomInventory() : null;
    }

    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }
}
