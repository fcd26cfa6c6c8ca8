// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/** The blocks an explosion destroys; a block taken out of the list stays. */
public class BlockExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
