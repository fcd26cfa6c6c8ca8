// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

/**
 * Flags as the game has them: air, solid (entities collide with it) and occluding (a full opaque
 * cube). Items that are not blocks are neither.
 */
public enum Material {
    AIR(0), STONE(3), GRASS_BLOCK(3), BEDROCK(3), NETHERRACK(3), END_STONE(3), BARREL(3), GLASS(1),
    BARRIER(1), WHITE_STAINED_GLASS_PANE(1), END_PORTAL_FRAME(1), PLAYER_HEAD(1), RED_WOOL(3), LIME_WOOL(3), RED_CONCRETE(3), LIME_CONCRETE(3),
    DIAMOND(2), EMERALD(2), APPLE(2), ARROW(2), PAPER(2), NAME_TAG(2), COMPASS(2);

    /** 0 air, 1 solid, 2 neither, 3 solid and occluding. */
    private final int kind;

    Material(int kind) { this.kind = kind; }

    public boolean isAir() { return kind == 0; }
    public boolean isSolid() { return kind == 1 || kind == 3; }
    public boolean isOccluding() { return kind == 3; }
}
