// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public Set<NamespacedKey> getKeys() { return values.keySet(); }

    public Object getRaw(NamespacedKey key) { return values.get(key); }
    public void setRaw(NamespacedKey key, Object value) { values.put(key, value); }
    public PersistentDataContainer copy() { PersistentDataContainer copy = new PersistentDataContainer(); copy.values.putAll(values); return copy; }
    public void replaceWith(PersistentDataContainer other) { if (other == this) return; values.clear(); values.putAll(other.values); }
}
