// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
