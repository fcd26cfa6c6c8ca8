// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block, Material type) { this.block = block; this.type = type; }

    public Block getBlock() { return block; }
    public Material getType() { return type; }

    /** Writes the snapshot back; without force it fails when the block's type has changed. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type, applyPhysics);
        }
        return true;
    }
}
