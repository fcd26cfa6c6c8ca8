// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
