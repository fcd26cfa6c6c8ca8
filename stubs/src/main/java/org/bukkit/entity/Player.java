// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.entity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An online player. Messages are kept, colour codes stripped, and echoed by the host. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView craftingView;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView openView;
    private ItemStack cursor;
    private Location location;
    private boolean online = true;

    public Player(Server server, String name, boolean playedBefore, Location location) {
        this.server = server; this.name = name; this.playedBefore = playedBefore; this.location = location;
        this.uuid = Server.playerId(name);
        this.craftingView = new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
        this.openView = craftingView;
        loadData();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ()); }
    /**
     * Teleporting fires no event and always returns true here, whereas Bukkit returns false when
     * its teleport event is cancelled.
     */
    public boolean teleport(Location to) { location = to; server.updateChunks(); return true; }
    /**
     * Every player sees every other one here, whereas Bukkit gives false for a player hidden with
     * hidePlayer.
     */
    public boolean canSee(Player other) { return true; }
    public boolean isOp() { return server.isOp(name); }
    /** Overrides plugin.yml's default for this player, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    @Override public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, server.getPluginManager().permits(permission, isOp())); }
    public List<String> getMessages() { return messages; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    @Override public void sendMessage(String message) { String text = ChatColor.stripColor(message); messages.add(text); server.echo(name, text); }
    @Override public void sendMessage(Component message) { sendMessage(Server.plain(message)); }

    @Override public InventoryView getOpenInventory() { return openView; }

    /** Closes the open menu first; a cancelled InventoryOpenEvent leaves nothing open and gives null. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(this, top);
        if (server.getPluginManager().callEvent(new InventoryOpenEvent(view)).isCancelled()) return null;
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent for an open menu, and puts the cursor back into the inventory. */
    @Override public void closeInventory() {
        if (openView == craftingView) return;
        InventoryView closing = openView;
        openView = craftingView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (cursor != null) { inventory.addItem(cursor); cursor = null; }
    }

    private File dataFile() { return new File(server.getFolder(), "playerdata/" + uuid + ".yml"); }

    /** Writes the 36 storage slots to the server folder, each as the item's bytes. */
    public void saveData() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (int i = 0; i < 36; i++) { ItemStack item = inventory.getItem(i); if (item != null) yaml.set("slot" + i, Base64.getEncoder().encodeToString(item.serializeAsBytes())); }
        try { Files.createDirectories(dataFile().getParentFile().toPath()); Files.writeString(dataFile().toPath(), yaml.saveToString(), StandardCharsets.UTF_8); }
        catch (IOException ex) { throw new IllegalStateException("Cannot save player data of " + name, ex); }
    }

    private void loadData() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile());
        for (int i = 0; i < 36; i++) { String data = yaml.getString("slot" + i); if (data != null) inventory.setItem(i, ItemStack.deserializeBytes(Base64.getDecoder().decode(data))); }
    }
}
