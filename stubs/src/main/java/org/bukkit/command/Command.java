// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.command;

public class Command {
}
