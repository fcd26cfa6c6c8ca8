// Stand-in for the Paper server's console: starts the stand-in server, loads plug-in jars and plays host actions read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Usage: java -jar stubs.jar [--folder DIR] PLUGIN.jar...
 * One action a line; after each, the scheduler runs until nothing is due, and each player's open
 * menu is printed when it opened or changed.
 */
public final class Console {
    private final Server server;
    private final Map<Player, String> shown = new HashMap<>();
    /** The current line with its trailing spaces, which tab completion reads. */
    private String line;

    private Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        Handler out = new ConsoleHandler() { { setOutputStream(System.out); } @Override public void publish(LogRecord record) { super.publish(record); flush(); } };
        out.setFormatter(new SimpleFormatter() { @Override public String format(LogRecord r) { return "[log] [" + r.getLoggerName() + "] " + r.getLevel() + ": " + formatMessage(r) + System.lineSeparator(); } });
        root.addHandler(out);
        File folder = new File("run");
        List<String> jars = new ArrayList<>(Arrays.asList(args));
        if (jars.size() > 1 && jars.get(0).equals("--folder")) { folder = new File(jars.get(1)); jars = jars.subList(2, jars.size()); }
        Server server = Server.start(folder);
        server.echo = true;
        for (String jar : jars) server.load(new File(jar));
        Console console = new Console(server);
        server.settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            console.line = line.stripLeading();
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("stop")) break;
            try { console.run(line.split(" +")); }
            catch (RuntimeException ex) { System.out.println("! " + ex); }
            server.settle();
            console.printMenus();
        }
        server.stop();
    }

    private void run(String[] w) {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> server.op(w[1]);
            // The ticks run one after another as fast as the plug-ins' threads allow, not paced at
            // twenty a second as on Paper.
            case "wait" -> server.tick(Integer.parseInt(w[1]));
            case "block" -> printBlock(world(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            default -> {
                String rest = String.join(" ", Arrays.copyOfRange(w, 1, w.length));
                if (w[0].equals("console") && w[1].startsWith("/")) { server.dispatch(server.getConsoleSender(), rest); return; }
                Player p = player(w[0]);
                if (w[1].startsWith("/")) { server.dispatch(p, rest); return; }
                switch (w[1]) {
                    case "give" -> p.getInventory().setItem(Integer.parseInt(w[4]), new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3])));
                    case "click" -> server.click(p, Integer.parseInt(w[2]), w.length < 4 ? ClickType.LEFT : switch (w[3]) { case "right" -> ClickType.RIGHT; case "shift" -> ClickType.SHIFT_LEFT; default -> ClickType.LEFT; });
                    case "chat" -> server.chat(p, String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                    case "rightclick" -> server.rightClick(p, block(p.getWorld(), w, 2));
                    case "break" -> server.breakBlock(p, block(p.getWorld(), w, 2));
                    case "tp" -> p.teleport(new Location(world(w[2]), Integer.parseInt(w[3]) + 0.5, Integer.parseInt(w[4]), Integer.parseInt(w[5]) + 0.5));
                    case "tab" -> System.out.println("[" + p.getName() + " tab] " + String.join(", ", server.tabComplete(p, line.substring(line.indexOf('/')))));
                    case "inv" -> System.out.print(render(p.getName() + " inventory", p.getInventory()));
                    default -> throw new IllegalArgumentException("unknown action " + w[1]);
                }
            }
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Block block(World world, String[] w, int from) { return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2])); }

    /** Reads the block as stored, without loading its chunk. */
    private static void printBlock(World world, int x, int y, int z) {
        World.Tile tile = world.tile(x, y, z);
        StringBuilder line = new StringBuilder("[block] " + world.getName() + " " + x + " " + y + " " + z + ": " + world.blockType(x, y, z));
        if (tile != null) for (NamespacedKey key : tile.data.getKeys()) line.append(' ').append(key).append('=').append(tile.data.getRaw(key));
        System.out.println(line);
    }

    private void printMenus() {
        for (Player p : server.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            String now = top.getHolder() == null && top.getSize() == 5 ? "" : render(p.getName() + " sees " + title(top.title()), top) + (p.getItemOnCursor() == null ? "" : "  cursor: " + item(p.getItemOnCursor()) + "\n");
            if (!now.equals(shown.getOrDefault(p, ""))) System.out.print(now.isEmpty() ? "[" + p.getName() + "] (menu closed)\n" : now);
            shown.put(p, now);
        }
    }

    private static String render(String heading, Inventory inventory) {
        StringBuilder out = new StringBuilder("[" + heading + "]\n");
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) out.append("  ").append(i).append(": ").append(item(inventory.getItem(i))).append('\n');
        return out.toString();
    }

    private static String item(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta == null || meta.getDisplayName() == null ? "" : " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"";
        String lore = meta == null || meta.getLore() == null ? "" : " (" + ChatColor.stripColor(String.join(" | ", meta.getLore())) + ")";
        return item.getType() + " x" + item.getAmount() + name + lore;
    }

    /** Private-use glyphs are shown as \\uXXXX, with the title's font. */
    private static String title(Component title) {
        StringBuilder out = new StringBuilder();
        for (char c : Server.plain(title).toCharArray()) out.append(c >= '\uE000' && c <= '\uF8FF' ? String.format("\\u%04X", (int) c) : String.valueOf(c));
        Key font = title.style().font();
        return "'" + out + "'" + (font == null ? "" : " in font " + font.asString());
    }
}
