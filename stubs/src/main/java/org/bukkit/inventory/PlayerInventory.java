// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off-hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) { super(holder, 41, Component.text("Inventory")); }

    /** Tops up like stacks to 64, then fills empty storage slots; gives back what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack rest = stacks[n].clone();
            for (int i = 0; i < 36 && rest.getAmount() > 0; i++) {
                ItemStack here = getItem(i);
                if (here == null || !here.isSimilar(rest)) continue;
                int moved = Math.min(64 - here.getAmount(), rest.getAmount());
                if (moved > 0) { here.setAmount(here.getAmount() + moved); rest.setAmount(rest.getAmount() - moved); }
            }
            for (int i = 0; i < 36 && rest.getAmount() > 0; i++) if (getItem(i) == null) { setItem(i, rest.clone()); rest.setAmount(0); }
            if (rest.getAmount() > 0) left.put(n, rest);
        }
        return left;
    }
}
