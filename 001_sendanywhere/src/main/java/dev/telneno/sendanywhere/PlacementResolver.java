package dev.telneno.sendanywhere;

import org.bukkit.Material;
import org.bukkit.World;

final class PlacementResolver {
	/**
	 * Marks that no usable height was found; never a valid result.
	 */
	static final int NONE = Integer.MIN_VALUE;

	private PlacementResolver() {
	}

	static int resolveY(final World world, final int x, final int y, final int z) {
		// Unloaded chunks can't be inspected, so the requested height is kept as is
		if (!world.isChunkLoaded(x >> 4, z >> 4)) {
			return y;
		}
		if (safe(world, x, y, z)) {
			return y;
		}

		final Material type = world.getBlockAt(x, y, z).getType();
		if (type.isOccluding() && safe(world, x, y + 1, z)) {
			return y + 1;
		}

		// In open air, look up to four blocks down through air for a spot with solid ground
		if (type.isAir()) {
			for (int i = 1; i <= 4; i++) {
				final int checkY = y - i;
				// Stops at the first non-air block, so the search never passes through a floor.
				if (checkY <= world.getMinHeight() || !world.getBlockAt(x, checkY, z).getType().isAir()) {
					break;
				}
				if (safe(world, x, checkY, z)) {
					return checkY;
				}
			}
		}

		return NONE;
	}

	private static boolean safe(final World world, final int x, final int y, final int z) {
		// Strictly above the minimum height so the block below, at y - 1, is still inside the
		// world.
		return y > world.getMinHeight()
		       && y < world.getMaxHeight()
		       && world.getBlockAt(x, y, z).getType().isAir()
		       && world.getBlockAt(x, y - 1, z).getType().isSolid();
	}
}
