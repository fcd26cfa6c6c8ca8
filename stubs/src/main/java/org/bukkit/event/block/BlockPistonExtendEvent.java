// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/** The blocks a piston would move. */
public class BlockPistonExtendEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
