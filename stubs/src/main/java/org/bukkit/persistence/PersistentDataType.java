// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
