// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

import org.bukkit.block.BlockState;

public final class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public BlockState[] getTileEntities() { return world.tileStates(x, z); }
}
