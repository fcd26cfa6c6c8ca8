// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override public ItemMeta clone() {
        try { ItemMeta copy = (ItemMeta) super.clone(); copy.setLore(lore); return copy; }
        catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
    }
    @Override public boolean equals(Object other) { return other instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore); }
    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "name=" + displayName + ", lore=" + lore; }
}
