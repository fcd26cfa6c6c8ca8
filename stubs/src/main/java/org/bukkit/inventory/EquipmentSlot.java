// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
