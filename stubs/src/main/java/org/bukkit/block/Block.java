// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.World;

/** A position in a world. Reading or changing it loads its chunk, as the game does. */
public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }

    public Material getType() { world.loadChunk(x >> 4, z >> 4); return world.blockType(x, y, z); }
    public void setType(Material type, boolean applyPhysics) { world.loadChunk(x >> 4, z >> 4); world.setBlockType(x, y, z, type); }

    /** A snapshot: a TileState with a copy of the barrel's tags, else a plain BlockState. */
    public BlockState getState() {
        Material type = getType();
        World.Tile tile = world.tile(x, y, z);
        return tile == null ? new BlockState(this, type) : new TileState(this, tile.data.copy());
    }

    @Override public boolean equals(Object other) { return other instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
