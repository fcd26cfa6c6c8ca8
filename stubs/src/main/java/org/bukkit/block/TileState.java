// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** A barrel's snapshot: its tags are a copy until update() writes them back. */
public class TileState extends BlockState implements PersistentDataHolder, InventoryHolder {
    private final PersistentDataContainer data;

    public TileState(Block block, PersistentDataContainer data) { super(block, Material.BARREL); this.data = data; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public Inventory getInventory() { World.Tile tile = tile(); return tile == null ? null : tile.inventory; }

    private World.Tile tile() { Block b = getBlock(); return b.getWorld().tile(b.getX(), b.getY(), b.getZ()); }

    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        tile().data.replaceWith(data);
        return true;
    }
}
