// Stand-in for the Paper server: the host that loads SendAnywhere and does what the game does around it.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server in a folder: three flat worlds, players who join by name, plug-ins loaded from
 * plugin.yml, and the default outcome of what a player does when no plug-in cancels it.
 */
public final class Server {
    /** Chunks kept loaded around each player, in each direction. */
    public static final int VIEW_DISTANCE = 2;

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Runnable> hostWork = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { String text = ChatColor.stripColor(message); consoleMessages.add(text); echo("console", text); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    /** Prints what players are told as [NAME] text. */
    public boolean echo;

    private Server(File folder) { this.folder = folder; }

    /** Starts a server in the folder, with the worlds and known players it saved before. */
    public static Server start(File folder) {
        Server server = new Server(folder);
        Bukkit.server = server;
        server.worlds.put("world", new World(server, "world", World.Environment.NORMAL));
        server.worlds.put("world_nether", new World(server, "world_nether", World.Environment.NETHER));
        server.worlds.put("world_the_end", new World(server, "world_the_end", World.Environment.THE_END));
        try {
            for (World world : server.worlds.values()) world.load(server.worldFile(world));
            Path players = new File(folder, "players.txt").toPath();
            if (Files.exists(players)) for (String name : Files.readAllLines(players)) if (!name.isBlank()) server.known.put(playerId(name), name);
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
        return server;
    }

    public File getFolder() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    /** What the console has been told, colour codes stripped. */
    public List<String> getConsoleMessages() { return consoleMessages; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }
    public Player getPlayerExact(String name) { return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }
    private Path worldFile(World world) { return new File(folder, world.getName() + "/blocks.txt").toPath(); }

    /** Offline-mode ids: the same name always gets the same UUID. */
    public static UUID playerId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)); }

    private OfflinePlayer offline(UUID id, String name) {
        boolean played = known.containsKey(id);
        String shown = played ? known.get(id) : name;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return shown; }
            @Override public boolean hasPlayedBefore() { return played; }
            @Override public boolean isOnline() { return false; }
        };
    }

    /** An online player by name is that player; anyone else is an offline record, known or not. */
    public OfflinePlayer getOfflinePlayer(String name) { Player player = getPlayerExact(name); return player != null ? player : offline(playerId(name), name); }
    public OfflinePlayer getOfflinePlayer(UUID id) { Player player = online.get(id); return player != null ? player : offline(id, null); }

    public void op(String name) { ops.add(name.toLowerCase(Locale.ROOT)); }
    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    /** Loads a plug-in jar with its own class loader over the server's classes. */
    public JavaPlugin load(File jar) throws Exception { return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader())); }

    /** Reads plugin.yml through the loader, creates the main class, registers its commands and permissions, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) { description = new Yaml().load(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, values) -> pluginManager.addPermission(permission, String.valueOf(values.getOrDefault("default", "op"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, values) -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(values == null ? null : (String) values.get("usage"), plugin)));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Enables a plug-in that the host or a test creates itself, such as a claim plug-in's stand-in. */
    public <T extends JavaPlugin> T enable(String name, T plugin) { plugin.init(this, name); pluginManager.enablePlugin(plugin); return plugin; }

    public PluginCommand getCommand(String name, JavaPlugin owner) { PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT)); return command != null && command.getPlugin() == owner ? command : null; }

    public Player join(String name) {
        UUID id = playerId(name);
        Player player = new Player(this, known.getOrDefault(id, name), known.containsKey(id), new Location(worlds.get("world"), 0.5, World.GROUND_Y + 1, 0.5));
        online.put(id, player);
        known.put(id, player.getName());
        updateChunks();
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the player's menu, fires PlayerQuitEvent and saves their inventory. */
    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.saveData();
        online.remove(player.getUniqueId());
        player.setOnline(false);
        updateChunks();
    }

    /** Keeps the chunks around each online player loaded, and only those. */
    public void updateChunks() {
        for (World world : worlds.values()) {
            Set<Long> wanted = new HashSet<>();
            for (Player player : online.values()) {
                if (player.getWorld() != world) continue;
                int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
                for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) wanted.add(World.chunkKey(x, z));
            }
            world.keepLoaded(wanted);
        }
    }

    /** Runs "/label args" as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the last word of "/label args"; "/sa" alone completes the first argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled() || command.getTabCompleter() == null) return List.of();
        String[] args = words.length == 1 ? new String[] {""} : Arrays.copyOfRange(words, 1, words.length);
        return command.getTabCompleter().onTabComplete(sender, command, words[0], args);
    }

    /** A click in the open view; unless cancelled, the cursor and the clicked slot swap. */
    public void click(Player player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = pluginManager.callEvent(new InventoryClickEvent(view, rawSlot, type));
        Inventory clicked = view.getInventory(rawSlot);
        if (event.isCancelled() || clicked == null) return;
        int slot = view.convertSlot(rawSlot);
        ItemStack there = clicked.getItem(slot);
        clicked.setItem(slot, player.getItemOnCursor());
        player.setItemOnCursor(there);
    }

    /** A main-hand right-click on a block; unless cancelled, a barrel opens its inventory. */
    public void rightClick(Player player, Block block) {
        if (pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND)).isCancelled()) return;
        if (block.getState() instanceof TileState barrel) player.openInventory(barrel.getInventory());
    }

    /** Unless cancelled, the block turns to air. */
    public void breakBlock(Player player, Block block) {
        if (!pluginManager.callEvent(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR, true);
    }

    /** Unless cancelled, every online player sees the line. */
    public void chat(Player player, String message) {
        if (pluginManager.callEvent(new AsyncPlayerChatEvent(player, message)).isCancelled()) return;
        for (Player to : getOnlinePlayers()) to.sendMessage("<" + player.getName() + "> " + message);
    }

    /** Host work for the next tick, done after that tick's plug-in tasks. */
    void nextTick(Runnable work) { synchronized (hostWork) { hostWork.add(work); } }

    public void tick() {
        List<Runnable> work;
        synchronized (hostWork) { work = new ArrayList<>(hostWork); hostWork.clear(); }
        scheduler.tick();
        work.forEach(Runnable::run);
        updateChunks();
    }

    /** Runs the given number of ticks, each after the plug-ins' own threads have gone idle, then settles. */
    public void tick(int ticks) { for (int i = 0; i < ticks; i++) { awaitPluginThreads(1); tick(); } settle(); }

    /** Ticks until no one-off task is due, waiting for the plug-ins' own threads between ticks. */
    public void settle() {
        for (int guard = 0; guard < 10_000; guard++) {
            awaitPluginThreads(10);
            synchronized (hostWork) { if (!scheduler.hasDueTask() && hostWork.isEmpty()) return; }
            tick();
        }
    }

    /** Waits, at most ten seconds, until no thread that a plug-in started is running for the given number of checks in a row. */
    private void awaitPluginThreads(int quietChecks) {
        long deadline = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < quietChecks && System.currentTimeMillis() < deadline; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !hostThreads.contains(t) && t != Thread.currentThread() && !t.isDaemon()
                && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED));
            quiet = busy ? 0 : quiet + 1;
            if (quiet < quietChecks) try { Thread.sleep(1); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Disables the plug-ins, then saves players, worlds and the names that have played. */
    public void stop() throws IOException {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        for (Player player : getOnlinePlayers()) player.saveData();
        for (World world : worlds.values()) world.save(worldFile(world));
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, "players.txt").toPath(), known.values());
    }

    public void echo(String name, String text) { if (echo) System.out.println("[" + name + "] " + text); }

    /** The text of a component and its children. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        for (Component child : component.children()) text.append(plain(child));
        return text.toString();
    }
}
