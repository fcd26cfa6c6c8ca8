// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A flat world: bedrock at the bottom, solid ground up to y=63 and air above. Chunks exist only
 * within GENERATED_RADIUS chunks of the origin; the host loads and unloads them around players.
 */
public final class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int GROUND_Y = 63;
    public static final int GENERATED_RADIUS = 64;

    /** The data a barrel keeps beside its block type. */
    public static final class Tile {
        public final PersistentDataContainer data = new PersistentDataContainer();
        public Inventory inventory;
    }

    private record Pos(int x, int y, int z) { }

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final WorldBorder border = new WorldBorder();
    private final Map<Pos, Material> changed = new HashMap<>();
    private final Map<Pos, Tile> tiles = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    World(Server server, String name, Environment environment) {
        this.server = server; this.name = name; this.environment = environment;
        // The UID here is derived from the world's name, so every world of the same name gets the
        // same one on every run, whereas a real server makes a random UID for each world and keeps
        // it in the world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public WorldBorder getWorldBorder() { return border; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    static long chunkKey(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * Generation is fixed here: only chunks whose x and z both lie within -63..63 count as
     * generated, and no others ever become so, whereas Bukkit reports which chunks have actually
     * been generated.
     */
    public boolean isChunkGenerated(int x, int z) { return Math.abs(x) < GENERATED_RADIUS && Math.abs(z) < GENERATED_RADIUS; }
    public boolean isChunkLoaded(int x, int z) { return loaded.contains(chunkKey(x, z)); }

    /** Loads a generated chunk, firing ChunkLoadEvent the first time; false for an ungenerated one. */
    public boolean loadChunk(int x, int z) {
        // Unlike Bukkit's two-argument loadChunk, which generates a missing chunk, this one
        // refuses any chunk outside the fixed square and returns false.
        if (!isChunkGenerated(x, z)) return false;
        if (loaded.add(chunkKey(x, z))) server.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
        return true;
    }

    /** Completes on the next tick, with null when the chunk is not generated (this world never generates more). */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        // The generate flag is ignored, so a chunk outside the square completes with null even
        // when generate is true, whereas Paper would generate it.
        server.nextTick(() -> future.complete(loadChunk(x, z) ? new Chunk(this, x, z) : null));
        return future;
    }

    /** Keeps exactly the given chunks loaded. */
    void keepLoaded(Set<Long> wanted) {
        loaded.retainAll(wanted);
        for (long key : wanted) loadChunk((int) (key >> 32), (int) key);
    }

    public Material blockType(int x, int y, int z) {
        Material type = changed.get(new Pos(x, y, z));
        if (type != null) return type;
        if (y < getMinHeight() || y >= getMaxHeight() || y > GROUND_Y) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return switch (environment) { case NETHER -> Material.NETHERRACK; case THE_END -> Material.END_STONE; default -> y == GROUND_Y ? Material.GRASS_BLOCK : Material.STONE; };
    }

    public void setBlockType(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        changed.put(pos, type);
        if (type != Material.BARREL) tiles.remove(pos);
        else if (!tiles.containsKey(pos)) {
            Tile tile = new Tile();
            tile.inventory = new Inventory(new TileState(getBlockAt(x, y, z), tile.data), 27, Component.text("Barrel"));
            tiles.put(pos, tile);
        }
    }

    public Tile tile(int x, int y, int z) { return tiles.get(new Pos(x, y, z)); }

    BlockState[] tileStates(int chunkX, int chunkZ) {
        List<BlockState> states = new ArrayList<>();
        tiles.forEach((pos, tile) -> { if (pos.x() >> 4 == chunkX && pos.z() >> 4 == chunkZ) states.add(new TileState(getBlockAt(pos.x(), pos.y(), pos.z()), tile.data.copy())); });
        return states.toArray(new BlockState[0]);
    }

    /** One line per changed block: x y z MATERIAL, then the barrel's tags as key=value. */
    void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        changed.forEach((pos, type) -> {
            StringBuilder line = new StringBuilder(pos.x() + " " + pos.y() + " " + pos.z() + " " + type);
            Tile tile = tiles.get(pos);
            if (tile != null) for (NamespacedKey key : tile.data.getKeys()) line.append(' ').append(key).append('=').append(tile.data.getRaw(key));
            lines.add(line.toString());
        });
        Files.createDirectories(file.getParent());
        Files.write(file, lines);
    }

    void load(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.split(" ");
            int x = Integer.parseInt(parts[0]), y = Integer.parseInt(parts[1]), z = Integer.parseInt(parts[2]);
            setBlockType(x, y, z, Material.valueOf(parts[3]));
            for (int i = 4; i < parts.length; i++) {
                String[] entry = parts[i].split("=", 2), key = entry[0].split(":", 2);
                tile(x, y, z).data.setRaw(new NamespacedKey(key[0], key[1]), entry[1]);
            }
        }
    }
}
