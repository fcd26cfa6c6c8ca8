// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK, NUMBER_KEY, SWAP_OFFHAND, DROP, CONTROL_DROP;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
