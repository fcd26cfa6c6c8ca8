// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    private final String namespace, key;

    /**
     * Unlike Bukkit, neither constructor checks that the namespace and key hold only allowed
     * characters.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }

    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object other) { return other instanceof NamespacedKey k && k.asString().equals(asString()); }
    @Override public int hashCode() { return asString().hashCode(); }
}
