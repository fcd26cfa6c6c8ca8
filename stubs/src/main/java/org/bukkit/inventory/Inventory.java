// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Slots holding stacks or null for empty; an air or empty stack is stored as null. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }
}
