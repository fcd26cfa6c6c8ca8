/*
 * Lets players send item stacks to another player as a locked barrel placed at chosen coordinates,
 * with every parcel stored in SQLite. A sender picks a hotbar slot by command or fills a 27-slot
 * compose menu; the items sit in escrow, the receiver accepts, a tagged barrel is placed, and a
 * four-digit code unlocks the claim, while declined, cancelled or expired parcels return to the
 * sender. Each state change goes through persistAsync, which upserts copies of all parcels on one
 * background thread and runs a commit or rollback callback on the server thread; only one write
 * may be in flight, so handlers check mutationBusy first.
 */
package dev.telneno.sendanywhere;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class SendAnywherePlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Lifecycle of a parcel: PREPARING is written before items leave the sender, PENDING awaits
     * the receiver, SPAWNING marks an accepted request whose barrel is being placed, DELIVERED
     * means the barrel exists, and CLAIMING or RETURN_CLAIMING is written before items are handed
     * out. CLAIMED and VOID end a parcel, and RETURNABLE sends it back to the sender. PREPARING,
     * CLAIMING and RETURN_CLAIMING are the states reported as interrupted at startup and by /sa
     * audit.
     */
    private enum State { PREPARING, PENDING, SPAWNING, DELIVERED, RETURNABLE, CLAIMING, RETURN_CLAIMING, CLAIMED, VOID }
    /**
     * Mutable parcel record shared by the map, the menus and the write snapshots; itemData holds
     * the Base64 item payload, and placementToken is the random value stamped into the placed
     * barrel so validMarker can tell this placement's block from another block carrying the same
     * id.
     */
    private static final class Parcel {
        String id, senderName, receiverName, worldName, code, itemData, placementToken;
        UUID sender, receiver;
        UUID worldUuid;
        int x, y, z, failures;
        long created, delivered, lockedUntil;
        State state;
        /**
         * Returns the first non-air stack, or a new single stone stack when the payload holds
         * none; /sa audit uses it to print one representative type and amount.
         */
        ItemStack item() { return Arrays.stream(items()).filter(i -> i != null && !i.getType().isAir()).findFirst().orElse(new ItemStack(Material.STONE)); }
        /**
         * Decodes the payload on every call, so each helper below pays a full Base64 and item
         * deserialization; malformed Base64 or multi-slot framing surfaces here as
         * IllegalArgumentException.
         */
        ItemStack[] items() { return decodeParcelItems(itemData); }
        /**
         * Counts non-air slots, which is also how many empty inventory slots a claim needs.
         */
        int occupiedSlots() { return (int) Arrays.stream(items()).filter(i -> i != null && !i.getType().isAir()).count(); }
        /**
         * Sums stack amounts over non-air slots; a 64-stack plus a 16-stack gives 80.
         */
        int totalCount() { return Arrays.stream(items()).filter(i -> i != null && !i.getType().isAir()).mapToInt(ItemStack::getAmount).sum(); }
        /**
         * Field-by-field copy used for write snapshots; because String and UUID are immutable, the
         * copy does not change when the live parcel is edited on the server thread while the
         * SQLite worker is still writing it.
         */
        Parcel copy() { Parcel p=new Parcel();p.id=id;p.sender=sender;p.receiver=receiver;p.senderName=senderName;p.receiverName=receiverName;p.worldName=worldName;p.worldUuid=worldUuid;p.x=x;p.y=y;p.z=z;p.code=code;p.itemData=itemData;p.state=state;p.created=created;p.delivered=delivered;p.failures=failures;p.lockedUntil=lockedUntil;p.placementToken=placementToken;return p; }
    }
    /**
     * Four-byte header marking the 27-slot payload format; payloads without it are read as one
     * serialized item.
     */
    private static final byte[] MULTI_MAGIC=new byte[]{'S','A','2','7'};
    /**
     * Raw slot where parcel contents begin in the 54-slot menus; slots 0 to 26 hold controls.
     */
    private static final int CONTENT_FIRST = 27;
    /**
     * Exclusive end of the content area, so contents span raw slots 27 to 53, exactly 27 slots.
     */
    private static final int CONTENT_LIMIT = 54;
    /**
     * Writes the header, the slot count 27, then for each slot a 4-byte length followed by the
     * item bytes, with length 0 for empty or air slots. An all-empty parcel is 4 + 4 + 27 × 4 =
     * 116 bytes, which Base64 turns into 156 characters. Any other array length, or an item over
     * 1,000,000 serialized bytes, is rejected with IllegalArgumentException before anything is
     * stored.
     */
    private static String encodeParcelItems(ItemStack[] items){if(items.length!=27)throw new IllegalArgumentException("Expected 27 item slots");try(ByteArrayOutputStream b=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(b)){out.write(MULTI_MAGIC);out.writeInt(27);for(ItemStack item:items){if(item==null||item.getType().isAir()){out.writeInt(0);continue;}byte[] data=item.serializeAsBytes();if(data.length>1_000_000)throw new IllegalArgumentException("Item exceeds the parcel size limit");out.writeInt(data.length);out.write(data);}out.flush();return Base64.getEncoder().encodeToString(b.toByteArray());}catch(IOException e){throw new IllegalStateException(e);}}
    /**
     * Reads the encodeParcelItems format when at least 8 bytes are present and the header matches,
     * checking the slot count, each length against 0 to 1,000,000, truncation and trailing bytes,
     * and turning any violation into IllegalArgumentException. Without the header the whole array
     * is deserialized as one item in slot 0, which is the form send() stores for a hotbar parcel.
     * Both branches return a 27-element array whose empty slots are null.
     */
    private static ItemStack[] decodeParcelItems(String encoded){byte[] data=Base64.getDecoder().decode(encoded);ItemStack[] items=new ItemStack[27];if(data.length>=8&&Arrays.equals(data,0,MULTI_MAGIC.length,MULTI_MAGIC,0,MULTI_MAGIC.length)){try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(data,MULTI_MAGIC.length,data.length-MULTI_MAGIC.length))){int slots=in.readInt();if(slots!=27)throw new IOException("Bad parcel slot count");for(int i=0;i<27;i++){int len=in.readInt();if(len<0||len>1_000_000)throw new IOException("Invalid item byte length");if(len==0)continue;byte[] bytes=in.readNBytes(len);if(bytes.length!=len)throw new IOException("Truncated parcel item");items[i]=ItemStack.deserializeBytes(bytes);}if(in.available()!=0)throw new IOException("Extra parcel data");}catch(IOException e){throw new IllegalArgumentException("Invalid parcel item payload",e);}}else{items[0]=ItemStack.deserializeBytes(data);}return items;}
    /**
     * Produces text such as "2 stack(s), 80 item(s)" for a 64-stack plus a 16-stack, decoding the
     * payload twice.
     */
    private static String parcelSummary(Parcel p){return p.occupiedSlots()+" stack(s), "+p.totalCount()+" item(s)";}
    /**
     * All parcels by id, finished ones included; it is read and changed on the server thread, and
     * the SQLite worker only sees the copies made in persistAsync.
     */
    private final Map<String, Parcel> parcels = new HashMap<>();
    /**
     * Time of each sender's last committed send, held only in memory, so cooldowns are forgotten
     * on restart.
     */
    private final Map<UUID, Long> lastSend = new HashMap<>();
    /**
     * Source of the four-digit delivery codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * activeChunkLoads counts asynchronous destination chunk requests not yet answered;
     * mutationBusy is true from the start of persistAsync until its result callback runs on the
     * server thread, and while it is set no other state write may begin.
     */
    private File parcelsFile; private Connection database; private NamespacedKey tagKey; private NamespacedKey placementKey; private int activeChunkLoads; private ExecutorService dbWriter; private boolean mutationBusy;
    /**
     * drafts holds each player's compose menu, and prompts records which chat answer a player
     * owes; prompts is concurrent because the asynchronous chat event removes entries off the
     * server thread.
     */
    private final Map<UUID, ComposeMenu> drafts = new HashMap<>(); private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    /**
     * Which compose field the player's next chat message fills.
     */
    private enum Prompt { COORDS, RECEIVER }

    /**
     * Keys for the barrel's persistent data are created before loading; a failure while opening or
     * reading the database disables the plugin before listeners or the command are registered.
     */
    @Override public void onEnable() {
        saveDefaultConfig(); tagKey = new NamespacedKey(this, "parcel_id"); placementKey=new NamespacedKey(this,"placement_token");
        parcelsFile = new File(getDataFolder(), "parcels.yml");
        // Migration from parcels.yml runs only when the database has no parcels and the file
        // exists; it is written with persistSnapshot directly on this thread because the
        // background writer does not exist yet, and an uncommitted migration aborts enabling.
        try { openDatabase(); loadParcels(); if (parcels.isEmpty() && parcelsFile.exists()) { loadLegacyParcels(); if(!persistSnapshot(new ArrayList<>(parcels.values()))) throw new IOException("Legacy migration could not be committed"); getLogger().warning("Legacy parcels.yml migrated to SQLite. Keep the original file as a backup; it was not deleted."); } }
        catch (Exception e) { getLogger().severe("Unable to initialize SendAnywhere database; refusing to enable: "+e); Bukkit.getPluginManager().disablePlugin(this); return; }
        // Counts parcels left in a state that is written before an inventory debit or payout whose
        // outcome is not recorded; these are reported here and left as they are.
        long ambiguous=parcels.values().stream().filter(p->p.state==State.PREPARING||p.state==State.CLAIMING||p.state==State.RETURN_CLAIMING).count();
        if(ambiguous>0) getLogger().severe("RECOVERY REQUIRED: "+ambiguous+" transfer(s) interrupted. Use /sa audit. No ambiguous item will auto-payout.");
        // A single non-daemon worker applies database writes one at a time in submission order and
        // lets onDisable wait for the last one.
        dbWriter=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"SendAnywhere-SQLite");t.setDaemon(false);return t;});
        getServer().getPluginManager().registerEvents(this, this);
        // The plugin disables itself if plugin.yml has no /sa command.
        PluginCommand command = getCommand("sa"); if (command == null) { getLogger().severe("/sa missing in plugin.yml"); Bukkit.getPluginManager().disablePlugin(this); return; }
        command.setExecutor(this); command.setTabCompleter(this);
        // Runs the expiry check every 1,200 ticks, one minute at 20 ticks per second, starting
        // after the first minute.
        Bukkit.getScheduler().runTaskTimer(this, this::expireParcels, 20L * 60, 20L * 60);
        getLogger().info("SendAnywhere enabled with "+parcels.size()+" stored parcel records.");
    }

    /**
     * Hands open drafts back to online owners unless a send is already saving them, then gives
     * queued SQLite writes up to 10 seconds to finish before closing the connection. Callbacks
     * from writes that finish now cannot be scheduled for a disabled plugin; persistAsync catches
     * and logs that.
     */
    @Override public void onDisable() {
        for(ComposeMenu d:new ArrayList<>(drafts.values())){Player online=Bukkit.getPlayer(d.owner);if(online!=null&&!d.committing)returnDraft(online,d);}if(dbWriter!=null){dbWriter.shutdown();try{if(!dbWriter.awaitTermination(10,TimeUnit.SECONDS))getLogger().severe("SQLite worker did not stop in 10 seconds. Recovery may be required.");}catch(InterruptedException ex){Thread.currentThread().interrupt();}}if(database!=null)try{database.close();}catch(SQLException e){getLogger().warning("Database close: "+e.getMessage());}getLogger().info("SendAnywhere stopped.");
    }

    /**
     * Routes /sa: with no arguments a player gets the compose menu and the console gets help;
     * admin subcommands are handled before the player-only check so the console can run them too.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) { if (sender instanceof Player p) openCompose(p); else help(sender); return true; }
        if (args[0].equalsIgnoreCase("help")) { help(sender); return true; }
        // Lists every parcel in PREPARING, CLAIMING or RETURN_CLAIMING with sender, receiver and a
        // representative item, without changing anything.
        if(args[0].equalsIgnoreCase("audit")){if(!sender.hasPermission("sendanywhere.admin")){tell(sender,"No permission.");return true;}long n=0;for(Parcel q:parcels.values())if(q.state==State.PREPARING||q.state==State.CLAIMING||q.state==State.RETURN_CLAIMING){sender.sendMessage("[SA AUDIT] "+q.id+" state="+q.state+" from="+q.senderName+" to="+q.receiverName+" "+q.item().getType()+"x"+q.item().getAmount());n++;}tell(sender,n+" unresolved transfer(s). Check playerdata/backups and logs; never duplicate a payout.");return true;}
        // Moves one interrupted parcel to VOID, RETURNABLE or CLAIMED after an administrator has
        // reconciled inventories by hand; any other mode word reaches the switch's default branch
        // and is rejected. The state changes in memory first and is restored if the write fails;
        // only after a commit is the placed barrel removed for CLAIMED or RETURNABLE, so a failed
        // write leaves the block in place.
        if(args[0].equalsIgnoreCase("recover")){if(!sender.hasPermission("sendanywhere.admin")){tell(sender,"No permission.");return true;}if(args.length!=3){tell(sender,"Usage: /sa recover <id> <void|returnable|claimed> (manual audit ONLY)");return true;}if(mutationBusy){tell(sender,"Storage busy; retry.");return true;}Parcel p=parcels.get(args[1].toLowerCase(Locale.ROOT));if(p==null||(p.state!=State.PREPARING&&p.state!=State.CLAIMING&&p.state!=State.RETURN_CLAIMING)){tell(sender,"Parcel is not in an ambiguous transfer state.");return true;}State target;try{target=switch(args[2].toLowerCase(Locale.ROOT)){case"void"->State.VOID;case"returnable"->State.RETURNABLE;case"claimed"->State.CLAIMED;default->throw new IllegalArgumentException("bad recovery mode");};}catch(IllegalArgumentException e){tell(sender,"Choose void, returnable or claimed.");return true;}State old=p.state;p.state=target;getLogger().warning("MANUAL RECOVERY "+sender.getName()+" "+p.id+" "+old+" -> "+target);persistAsync(()->{if(target==State.CLAIMED||target==State.RETURNABLE)removeBoxIfOwned(p);tell(sender,"Recovery saved. Ensure player inventory reconciliation was performed.");},()->{p.state=old;tell(sender,"Recovery could not be committed.");});return true;}
        // Settings are read from getConfig at each use, so a reload changes cooldowns, limits and
        // dimension mapping without a restart.
        if (args[0].equalsIgnoreCase("reload")) { if(!sender.hasPermission("sendanywhere.admin")){tell(sender,"No permission.");return true;} reloadConfig(); tell(sender, "Configuration reloaded."); return true; }
        if (!(sender instanceof Player player)) { tell(sender, "Only in-game players can use parcel commands."); return true; }
        if (!player.hasPermission("sendanywhere.use")) { tell(player, "No permission to use SendAnywhere."); return true; }
        // Parcel subcommands are refused as a group while a write is in flight, because several of
        // them start one and persistAsync throws if called then.
        if(mutationBusy){tell(player,"Storage operation in progress. Retry shortly.");return true;}
        try{
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // args 1 to 6 become slot, receiver, dimension, x, y, z; send() recognises this
            // explicit-dimension form by its six elements.
            case "send" -> { if(args.length==7) send(player, Arrays.copyOfRange(args,1,7), false); else tell(player,"Usage: /sa send <slot> <player> <overworld|nether|end> <x> <y> <z>"); }
            // The three numbers are joined so the same parser as the chat prompt handles them.
            case "coords" -> { if(args.length!=4){tell(player,"Usage: /sa coords <x> <y> <z>");return true;} setComposeCoordinates(player,args[1]+" "+args[2]+" "+args[3]); }
            case "receiver" -> { if(args.length!=2){tell(player,"Usage: /sa receiver <username>");return true;} setComposeReceiver(player,args[1]); }
            case "compose" -> openCompose(player);
            case "inbox" -> listParcels(player, true); case "parcels" -> listParcels(player, false); case "returns" -> listReturns(player);
            // Ids are lowercased because they come from lowercase UUID hex, so a typed id matches
            // in any case; ownership and state checks live in each handler.
            case "accept", "decline", "cancel", "reclaim", "code" -> { if (args.length != 2) { tell(player, "Usage: /sa " + sub + " <parcel-id>"); return true; } Parcel p = parcels.get(args[1].toLowerCase(Locale.ROOT)); if (p == null) { tell(player, "Parcel not found."); return true; } switch (sub) { case "accept" -> accept(player, p); case "decline" -> decline(player, p); case "cancel" -> cancel(player, p); case "reclaim" -> reclaim(player, p); case "code" -> showCode(player,p); } }
            // Only the form msg resend <id> is accepted by resend.
            case "msg" -> resend(player, args);
            // Any other first word with five arguments is the short form slot, player, x, y, z in
            // the sender's current world, and the whole array goes to send().
            default -> { if (args.length == 5) send(player, args, false); else help(player); }
        }
        }catch(Exception e){getLogger().severe("Error handling /sa: "+e);tell(player,"An internal error occurred. Your parcel record has not been intentionally discarded; please contact an admin.");}
        // Every path returns true, so Bukkit does not print the plugin.yml usage text.
        return true;
    }

    /**
     * The two admin lines appear only for holders of sendanywhere.admin.
     */
    private void help(CommandSender s) { tell(s, "&6SendAnywhere &7by Example Studio"); tell(s, "&e/sa &7- Open 27-slot Create Parcel GUI"); tell(s, "&e/sa coords <x> <y> <z> &7- Edit open parcel draft coordinates"); tell(s, "&e/sa receiver <name> &7- Set receiver on draft"); tell(s, "&e/sa send <slot> <player> <overworld|nether|end> <x> <y> <z> &7- Cross-dimension"); tell(s, "&e/sa <slot> <player> <x> <y> <z> &7- Current dimension"); tell(s, "&e/sa inbox &7- Incoming requests and parcels"); tell(s, "&e/sa parcels &7- Outgoing parcels"); tell(s, "&e/sa accept <id> &7/ &e/sa decline <id>"); tell(s, "&e/sa msg resend <id> &7- Privately resend an existing request"); tell(s, "&e/sa code <id> &7- View a code for your own delivery"); tell(s, "&e/sa cancel <id> &7- Cancel a parcel before it is claimed"); tell(s, "&e/sa returns &7/ &e/sa reclaim <id> &7- Reclaim returned items"); if(s.hasPermission("sendanywhere.admin"))tell(s,"&c/sa audit &7- Inspect uncertain interrupted transfers"); if(s.hasPermission("sendanywhere.admin"))tell(s,"&c/sa recover <id> <void|returnable|claimed> &7- Manual reconciliation only"); }

    /**
     * With no option the sender's own world is used. Otherwise config key dimensions.<option> must
     * name a loaded world whose environment matches the option, so mapping nether to an overworld
     * yields null; an unknown option maps to a null environment and also yields null.
     */
    private World resolveDestination(Player sender, String option) { if (option == null) return sender.getWorld(); String configuredWorld = getConfig().getString("dimensions." + option.toLowerCase(Locale.ROOT), ""); if (configuredWorld == null || configuredWorld.isBlank()) return null; World world = Bukkit.getWorld(configuredWorld); if (world == null) return null; World.Environment expected = switch (option.toLowerCase(Locale.ROOT)) { case "overworld" -> World.Environment.NORMAL; case "nether" -> World.Environment.NETHER; case "end" -> World.Environment.THE_END; default -> null; }; return world.getEnvironment() == expected ? world : null; }
    /**
     * Looks a parcel's world up by UUID only, so a parcel without a stored UUID resolves to null
     * and cannot be placed or reached.
     */
    private World resolveStoredWorld(Parcel p){if(p.worldUuid!=null)return Bukkit.getWorld(p.worldUuid);return null;}
    /**
     * Accepts x and z within ±29,999,984, y strictly between the world's minimum and maximum
     * height, a block centre inside the world border, an already generated chunk, and a world not
     * listed under blocked-worlds. Chunk indices use floorDiv, so x = -1 falls in chunk -1 rather
     * than 0.
     */
    private boolean validDestination(World world,int x,int y,int z){return world!=null&&x>=-29_999_984&&x<=29_999_984&&z>=-29_999_984&&z<=29_999_984&&y>world.getMinHeight()&&y<world.getMaxHeight()&&world.getWorldBorder().isInside(new Location(world,x+0.5,y,z+0.5))&&world.isChunkGenerated(Math.floorDiv(x,16),Math.floorDiv(z,16))&&!getConfig().getStringList("blocked-worlds").contains(world.getName());}

    /**
     * Asks each enabled protection plugin whether the receiver may build at the spot, since the
     * receiver's acceptance is what places the barrel; each denial is reported to the receiver.
     */
    private boolean protectionCheck(Player receiver, World world, int x, int y, int z) {
        Location location = new Location(world, x, y, z);
        try {
            // The WorldGuard classes are used only when that plugin is enabled.
            if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
                RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
                LocalPlayer local = WorldGuardPlugin.inst().wrapPlayer(receiver);
                if (!query.testBuild(BukkitAdapter.adapt(location), local)) { tell(receiver, "WorldGuard does not permit building at that location."); return false; }
            }
            if (Bukkit.getPluginManager().isPluginEnabled("GriefPrevention")) {
                if (!griefPreventionBuild(receiver, location)) { tell(receiver, "GriefPrevention does not permit building at that location."); return false; }
            }
            // Fail closed when a claim plugin without an integration here is enabled.
            if (getConfig().getBoolean("protection.fail-closed-when-unsupported", true)) {
                // The setting defaults to true, and the four names are checked in order, refusing
                // on the first one that is enabled.
                for (String conflictingPlugin : List.of("Lands", "Towny", "Factions", "FactionsUUID"))
                    if (Bukkit.getPluginManager().isPluginEnabled(conflictingPlugin)) { tell(receiver, "Unsupported claim provider " + conflictingPlugin + "; placement refused."); return false; }
            }
        } catch (Throwable protectionFailure) {
            // Catching Throwable also covers linkage errors from an optional plugin's classes, so
            // any failure counts as a denial.
            getLogger().severe("Protection check failed closed: " + protectionFailure);
            tell(receiver, "Cannot verify destination claim protection; parcel remains in escrow.");
            return false;
        }
        return true;
    }

    // GriefPrevention is queried through reflection; a null denial reason means building is allowed.
    private boolean griefPreventionBuild(Player receiver, Location location) throws Exception {
        // The class is loaded by name, so no compile-time dependency on GriefPrevention is needed.
        Class<?> gp = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
        // instance and dataStore are read as public fields through reflection.
        Object instance = gp.getField("instance").get(null);
        Object dataStore = gp.getField("dataStore").get(instance);
        Method getClaimAt = null;
        // Picks the first public getClaimAt with three parameters whose first is a Location,
        // matching by shape because the other parameter types are not referenced here.
        for (Method method : dataStore.getClass().getMethods())
            if (method.getName().equals("getClaimAt") && method.getParameterCount() == 3 && method.getParameterTypes()[0] == Location.class) { getClaimAt = method; break; }
        if (getClaimAt == null) throw new NoSuchMethodException("GriefPrevention getClaimAt");
        // Invoked with false and null for the two trailing parameters.
        Object claim = getClaimAt.invoke(dataStore, location, false, null);
        // No claim at the spot means building is allowed.
        if (claim == null) return true;
        Method allowBuild = claim.getClass().getMethod("allowBuild", Player.class, Material.class);
        // Asks about placing a barrel, the block a delivery creates.
        return allowBuild.invoke(claim, receiver, Material.BARREL) == null;
    }


    /**
     * Validates a hotbar send and, on the first pass, opens a confirmation menu; the confirm click
     * calls back with confirmed set, which repeats every check before creating the parcel.
     */
    private void send(Player sender, String[] a, boolean confirmed) {
        // a has six elements in the explicit-dimension form and five in the short form.
        boolean explicit = a.length == 6; if (!explicit && a.length != 5) { help(sender); return; }
        int slot; int x, y, z;
        // Coordinates start at index 3 with a dimension and at 2 without; for /sa send 3 <name>
        // nether 10 64 -20, a is [3, name, nether, 10, 64, -20] and base 3 gives x 10, y 64, z
        // -20.
        try { slot = Integer.parseInt(a[0]); int base = explicit ? 3 : 2; x = Integer.parseInt(a[base]); y = Integer.parseInt(a[base + 1]); z = Integer.parseInt(a[base + 2]); }
        catch (NumberFormatException exception) { tell(sender, "Check your hotbar slot and coordinates."); return; }

        // Slots 1 to 9 map to inventory indexes 0 to 8, the hotbar.
        if (slot < 1 || slot > 9) { tell(sender, "Choose a hotbar slot between 1 and 9."); return; }
        // The receiver must be online or have played before and have a known name, because the
        // parcel stores both UUID and name.
        OfflinePlayer receiver = Bukkit.getOfflinePlayer(a[1]); if ((!receiver.hasPlayedBefore() && !receiver.isOnline()) || receiver.getName() == null) { tell(sender, "Receiver must have joined the server before."); return; }
        if (receiver.getUniqueId().equals(sender.getUniqueId())) { tell(sender, "You cannot send to yourself."); return; }
        // The dimension permission is built from the lowercased option, for example
        // sendanywhere.dimension.nether.
        World world = resolveDestination(sender, explicit ? a[2] : null); if (world == null) { tell(sender, "Dimension unavailable or incorrectly mapped in config.yml."); return; } if(!validDestination(world,x,y,z)){tell(sender,"Location is outside allowed limits, disabled, or its chunk is ungenerated.");return;} if (explicit && !sender.hasPermission("sendanywhere.dimension." + a[2].toLowerCase(Locale.ROOT))) { tell(sender, "You lack permission for that dimension."); return; }
        // Cooldown defaults to 30 seconds; negative values clamp to 0, which turns it off.
        long now = System.currentTimeMillis(); long cooldown = Math.max(0, getConfig().getLong("send-cooldown-seconds", 30)) * 1000L;
        if (now - lastSend.getOrDefault(sender.getUniqueId(), 0L) < cooldown) { tell(sender, "Wait before sending another parcel."); return; }
        // Active means any state from PREPARING through DELIVERED; the limit defaults to 5 and is
        // at least 1.
        long activeCount = parcels.values().stream().filter(p -> p.sender.equals(sender.getUniqueId()) && (p.state==State.PREPARING ||p.state==State.PENDING || p.state==State.SPAWNING || p.state==State.DELIVERED)).count();
        if (activeCount >= Math.max(1, getConfig().getInt("maximum-active-parcels", 5))) { tell(sender, "You have too many active parcels."); return; }
        // Only one active parcel may reserve a block; worlds are compared by UUID when the stored
        // parcel has one and by name otherwise.
        for (Parcel existing : parcels.values()) if ((existing.state==State.PREPARING ||existing.state==State.PENDING || existing.state==State.SPAWNING || existing.state==State.DELIVERED) && (existing.worldUuid!=null?existing.worldUuid.equals(world.getUID()):existing.worldName.equals(world.getName())) && existing.x == x && existing.y == y && existing.z == z) { tell(sender, "This destination is reserved for another parcel."); return; }
        // The block is inspected only if its chunk is already loaded, so the command does not load
        // chunks; finishAccept checks the spot again at placement.
        if (world.isChunkLoaded(Math.floorDiv(x, 16), Math.floorDiv(z, 16)) && !safeSpot(world.getBlockAt(x, y, z))) { tell(sender, "Location must be air above a solid block."); return; }
        ItemStack original = sender.getInventory().getItem(slot - 1); if (original == null || original.getType().isAir() || original.getAmount() <= 0) { tell(sender, "That slot is empty."); return; }
        // block-barrel-items defaults to false.
        if (original.getType() == Material.BARREL && getConfig().getBoolean("block-barrel-items", false)) { tell(sender, "Barrel deliveries disabled."); return; }
        // The menu keeps a clone of the stack so the confirm click can detect that the slot
        // changed meanwhile.
        if(!confirmed){sender.openInventory(new SendConfirmMenu(a,world,original,receiver.getName(),x,y,z).inventory);return;}
        // Ids are the first eight hex characters of a random UUID, redrawn until unused in the
        // map.
        Parcel parcel = new Parcel(); do { parcel.id = UUID.randomUUID().toString().substring(0, 8); } while (parcels.containsKey(parcel.id));
        // The hotbar stack is stored as its raw serialized bytes without the multi-slot header,
        // which decodeParcelItems reads back into slot 0.
        parcel.sender=sender.getUniqueId();parcel.receiver=receiver.getUniqueId();parcel.senderName=sender.getName();parcel.receiverName=receiver.getName();parcel.worldName=world.getName();parcel.worldUuid=world.getUID();parcel.placementToken=UUID.randomUUID().toString();parcel.x=x;parcel.y=y;parcel.z=z;parcel.created=now;parcel.state=State.PREPARING;parcel.code=newCode(parcel.receiver);parcel.itemData=Base64.getEncoder().encodeToString(original.serializeAsBytes());
        // The parcel joins the map before the write so the snapshot includes it; a failed write
        // removes it again.
        parcels.put(parcel.id,parcel);
        // Clone of the confirmed stack, compared after the first write to make sure the slot still
        // holds the same item before debiting.
        ItemStack expected=original.clone();
        // Three ordered writes: PREPARING is committed before the slot is emptied, so a crash
        // after the debit leaves an auditable record. If the slot no longer holds the same stack,
        // the parcel becomes VOID and nothing is taken. Otherwise the slot is cleared and player
        // data saved, then PENDING is committed, the cooldown starts and an online receiver is
        // shown the request. A failed save or failed PENDING write leaves PREPARING for an
        // administrator; a failed first write only drops the record.
        persistAsync(()->{Player onlineSender=Bukkit.getPlayer(parcel.sender);ItemStack current=onlineSender==null?null:onlineSender.getInventory().getItem(slot-1);if(current==null||!current.equals(expected)){parcel.state=State.VOID;persistAsync(()->notifySender(parcel,"Parcel setup cancelled; selected item changed."),()->{parcel.state=State.PREPARING;getLogger().severe("Uncertain PREPARING state "+parcel.id);});return;}onlineSender.getInventory().setItem(slot-1,null);try{onlineSender.saveData();}catch(Exception e){getLogger().severe("Inventory save after debit failed; audit required for "+parcel.id+": "+e);tell(onlineSender,"Parcel debit needs administrator recovery. Reference "+parcel.id);return;}parcel.state=State.PENDING;persistAsync(()->{lastSend.put(parcel.sender,System.currentTimeMillis());notifySender(parcel,"Request sent to &e"+parcel.receiverName+"&f. ID: &e"+parcel.id+"&f, code: &e"+parcel.code);Player target=Bukkit.getPlayer(parcel.receiver);if(target!=null)showRequest(target,parcel);},()->{parcel.state=State.PREPARING;getLogger().severe("Parcel "+parcel.id+" debited but cannot commit PENDING; manual recovery required.");notifySender(parcel,"Storage issue: contact staff with ID "+parcel.id+". Your items are in a recovery record.");});},()->{parcels.remove(parcel.id);tell(sender,"Storage failed; your hotbar item was NOT removed.");});
    }


    /**
     * Sends the open compose draft after the same kinds of checks as send(), without a
     * confirmation menu; committing blocks clicks, drags and close handling on the draft until the
     * write resolves.
     */
    private void sendComposed(Player sender, ComposeMenu draft) {
        // Rejects a draft object that is no longer the player's current draft.
        if(mutationBusy||draft.committing||drafts.get(sender.getUniqueId())!=draft){tell(sender,"Parcel is busy.");return;}
        if(draft.receiver==null||draft.receiverName==null){tell(sender,"Choose a receiver first.");return;}
        // The dimension value same means the sender's current world.
        World world=resolveDestination(sender,draft.dimension.equals("same")?null:draft.dimension);
        if(world==null||!validDestination(world,draft.x,draft.y,draft.z)){tell(sender,"Invalid destination / chunk not generated.");return;}
        if(!draft.dimension.equals("same")&&!sender.hasPermission("sendanywhere.dimension."+draft.dimension)){tell(sender,"No permission for that dimension.");return;}
        // x >> 4 equals floorDiv(x, 16) for ints, so -1 maps to chunk -1.
        if(world.isChunkLoaded(draft.x>>4,draft.z>>4)&&!safeSpot(world.getBlockAt(draft.x,draft.y,draft.z))){tell(sender,"Destination is occupied. Choose air above a solid block.");return;}
        if(sender.getUniqueId().equals(draft.receiver)){tell(sender,"You cannot send to yourself.");return;}
        long now=System.currentTimeMillis();long cooldown=Math.max(0,getConfig().getLong("send-cooldown-seconds",30))*1000L;if(now-lastSend.getOrDefault(sender.getUniqueId(),0L)<cooldown){tell(sender,"Sending cooldown active.");return;}
        long active=parcels.values().stream().filter(p->p.sender.equals(sender.getUniqueId())&&(p.state==State.PREPARING||p.state==State.PENDING||p.state==State.SPAWNING||p.state==State.DELIVERED)).count();
        if(active>=Math.max(1,getConfig().getInt("maximum-active-parcels",5))){tell(sender,"Too many active parcels.");return;}
        // Reserved coordinates are compared against other parcels by world UUID.
        for(Parcel other:parcels.values())if((other.state==State.PREPARING||other.state==State.PENDING||other.state==State.SPAWNING||other.state==State.DELIVERED)&&world.getUID().equals(other.worldUuid)&&other.x==draft.x&&other.y==draft.y&&other.z==draft.z){tell(sender,"Coordinates already reserved.");return;}
        // Clones the 27 content slots so later edits to the menu do not change what is encoded.
        ItemStack[] snapshot=draft.contents();
        if(Arrays.stream(snapshot).noneMatch(i->i!=null&&!i.getType().isAir())){tell(sender,"Put at least one item in the parcel.");return;}
        if(getConfig().getBoolean("block-barrel-items",false)&&Arrays.stream(snapshot).anyMatch(i->i!=null&&i.getType()==Material.BARREL)){tell(sender,"Barrels are blocked from parcels on this server.");return;}
        String encoded;
        // Encoding fails on oversized items; the reason is shown and the draft is untouched.
        try{encoded=encodeParcelItems(snapshot);}catch(Exception e){tell(sender,"Some item data cannot be stored: "+e.getMessage());return;}
        // committing is set only once the parcel is in the map, so the failure path can clear it
        // and leave the items in the menu.
        Parcel p=new Parcel();do{p.id=UUID.randomUUID().toString().substring(0,8);}while(parcels.containsKey(p.id));p.sender=sender.getUniqueId();p.receiver=draft.receiver;p.senderName=sender.getName();p.receiverName=draft.receiverName;p.worldName=world.getName();p.worldUuid=world.getUID();p.placementToken=UUID.randomUUID().toString();p.x=draft.x;p.y=draft.y;p.z=draft.z;p.created=now;p.state=State.PREPARING;p.code=newCode(p.receiver);p.itemData=encoded;parcels.put(p.id,p);draft.committing=true;
        // After PREPARING commits, the menu contents are cleared and the menu closed; the close
        // handler ignores that close because committing is set. Player data is saved, the draft is
        // dropped and PENDING is committed. If the save fails the parcel stays PREPARING and the
        // draft stays committing, so openCompose refuses to make a new one.
        persistAsync(()->{draft.clearContents();Player onlineSender=Bukkit.getPlayer(p.sender);if(onlineSender!=null){onlineSender.closeInventory();try{onlineSender.saveData();}catch(Exception saveError){getLogger().severe("Sender inventory save failed: "+p.id+" "+saveError);return;}}drafts.remove(p.sender);p.state=State.PENDING;persistAsync(()->{lastSend.put(p.sender,System.currentTimeMillis());notifySender(p,"Request sent to &e"+p.receiverName+"&f. "+parcelSummary(p)+". ID &e"+p.id+"&f, PIN &e"+p.code);Player target=Bukkit.getPlayer(p.receiver);if(target!=null)showRequest(target,p);},()->{p.state=State.PREPARING;getLogger().severe("Uncertain composed parcel: "+p.id);notifySender(p,"Contact staff: uncertain parcel "+p.id);});},()->{parcels.remove(p.id);draft.committing=false;tell(sender,"Database save failed. Your items remain in the compose menu.");});
    }


    /**
     * Draws codes from 0000 to 9999 and keeps the first one not used by another active parcel of
     * the same receiver, so two live parcels to one player do not share a code; after 20,000 draws
     * it throws IllegalStateException.
     */
    private String newCode(UUID receiver) { for(int attempt=0;attempt<20_000;attempt++){String candidate=String.format(Locale.ROOT,"%04d",random.nextInt(10_000)); boolean unique=parcels.values().stream().noneMatch(p->p.receiver.equals(receiver)&&(p.state==State.PREPARING ||p.state==State.PENDING || p.state==State.SPAWNING || p.state==State.DELIVERED)&&candidate.equals(p.code)); if(unique)return candidate;} throw new IllegalStateException("No delivery codes left for this receiver"); }
    /**
     * Shows the request only to its receiver and only while PENDING or SPAWNING; the clickable
     * buttons run /sa accept and /sa decline with the id.
     */
    private void showRequest(Player receiver, Parcel parcel) { if(!receiver.getUniqueId().equals(parcel.receiver)||(parcel.state!=State.PENDING&&parcel.state!=State.SPAWNING))return;tell(receiver,"&6&lSendAnywhere &8| &ePrivate delivery request");tell(receiver,"&f"+parcel.senderName+" &7wants to send you a parcel!");tell(receiver,"&7Parcel: &f"+parcelSummary(parcel));tell(receiver,"&7Dimension: &f"+parcel.worldName+" &7at &f"+parcel.x+" "+parcel.y+" "+parcel.z);tell(receiver,"&7SendAnywhere: your delivery code is &e&l"+parcel.code);Component clickable=Component.text("[ ACCEPT ]",NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand("/sa accept "+parcel.id)).append(Component.text("   ",NamedTextColor.GRAY)).append(Component.text("[ DECLINE ]",NamedTextColor.RED).clickEvent(ClickEvent.runCommand("/sa decline "+parcel.id)));receiver.sendMessage(clickable);tell(receiver,"&8Request ID: "+parcel.id+" | No box will spawn without your approval."); }
    /**
     * Only the sender's own PENDING parcel can be re-shown, and only while the receiver is online.
     */
    private void resend(Player sender, String[] args) { if(args.length!=3||!args[1].equalsIgnoreCase("resend")){tell(sender,"Usage: /sa msg resend <parcel-id>");return;}Parcel p=parcels.get(args[2].toLowerCase(Locale.ROOT));if(p==null||!p.sender.equals(sender.getUniqueId())||p.state!=State.PENDING){tell(sender,"No pending parcel of yours has that ID.");return;}Player receiver=Bukkit.getPlayer(p.receiver);if(receiver==null){tell(sender,"Receiver offline; request is queued.");return;}showRequest(receiver,p);tell(sender,"Private request resent."); }

    /**
     * An expired request is turned into a return here; otherwise the preview opens, and the real
     * acceptance happens on its accept button.
     */
    private void accept(Player receiver, Parcel parcel) { if(!parcel.receiver.equals(receiver.getUniqueId())||(parcel.state!=State.PENDING&&parcel.state!=State.SPAWNING)){tell(receiver,"This is not your pending request.");return;}if(expired(parcel)){turnToReturn(parcel,"expired");tell(receiver,"Request expired.");return;}receiver.openInventory(new ReceiverPreviewMenu(parcel).inventory); }
    /**
     * SPAWNING is committed before the chunk is requested, so a restart in the middle shows the
     * acceptance. The chunk is loaded asynchronously without generating it. The callback moves
     * back to the main thread, releases the load slot, and stops if the plugin is disabled or the
     * state has changed since. While another write is in flight, the parcel stays SPAWNING and the
     * receiver is asked to retry. max-concurrent-chunk-loads is at least 1.
     */
    private void confirmAccept(Player receiver,Parcel parcel){ if(!parcel.receiver.equals(receiver.getUniqueId())||(parcel.state!=State.PENDING&&parcel.state!=State.SPAWNING))return;if(expired(parcel)){turnToReturn(parcel,"expired");return;}World world=resolveStoredWorld(parcel);if(world==null||!validDestination(world,parcel.x,parcel.y,parcel.z)||!protectionCheck(receiver,world,parcel.x,parcel.y,parcel.z)){tell(receiver,"Destination unavailable, blocked, or ungenerated. Ask sender to cancel.");return;}int maxLoads=Math.max(1,getConfig().getInt("max-concurrent-chunk-loads",2));if(mutationBusy||activeChunkLoads>=maxLoads){tell(receiver,"Delivery queue is busy; retry in a moment.");return;}State old=parcel.state;parcel.state=State.SPAWNING;persistAsync(()->{tell(receiver,"&eDelivery accepted. Loading the target chunk safely...");activeChunkLoads++;try{world.getChunkAtAsync(Math.floorDiv(parcel.x,16),Math.floorDiv(parcel.z,16),false).whenComplete((c,err)->Bukkit.getScheduler().runTask(this,()->{activeChunkLoads--;if(!isEnabled()||parcel.state!=State.SPAWNING)return;if(mutationBusy){tell(receiver,"Delivery queue is busy; retry in a moment.");return;}if(err!=null||c==null){failSpawn(parcel,receiver,"Unable to load destination chunk.");return;}finishAccept(receiver,parcel);}));}catch(Exception e){activeChunkLoads--;failSpawn(parcel,receiver,"Could not request destination chunk.");}},()->{parcel.state=old;tell(receiver,"Cannot save acceptance.");});}
    /**
     * Sets the parcel back to PENDING so it can be accepted again or cancelled; if that write
     * fails it returns to SPAWNING and is logged.
     */
    private void failSpawn(Parcel parcel,Player receiver,String reason){parcel.state=State.PENDING;persistAsync(()->tell(receiver,"&c"+reason+" Item remains in escrow; cancel to reclaim."),()->{parcel.state=State.SPAWNING;getLogger().severe("Cannot persist failed placement "+parcel.id);});}


    /**
     * Runs on the server thread once the chunk is loaded, repeating every check because time has
     * passed since acceptance. A barrel already tagged with this parcel's id and token is reused,
     * as after a placement whose DELIVERED write failed. Otherwise the spot must be air on solid
     * ground; the barrel is placed without physics, tagged, and cleared again if tagging fails.
     * DELIVERED is then committed; on failure the state returns to SPAWNING and the barrel stays
     * for a retry to reuse.
     */
    private void finishAccept(Player receiver,Parcel parcel){World world=resolveStoredWorld(parcel);if(world==null||!validDestination(world,parcel.x,parcel.y,parcel.z)||!protectionCheck(receiver,world,parcel.x,parcel.y,parcel.z)){failSpawn(parcel,receiver,"Destination conditions changed.");return;}Block block=world.getBlockAt(parcel.x,parcel.y,parcel.z);boolean reusableMarker=validMarker(block,parcel);if(!reusableMarker&&!safeSpot(block)){failSpawn(parcel,receiver,"Location is occupied or unsafe.");return;}if(!reusableMarker){block.setType(Material.BARREL,false);if(!(block.getState() instanceof TileState state)){block.setType(Material.AIR,false);failSpawn(parcel,receiver,"Cannot place parcel.");return;}state.getPersistentDataContainer().set(tagKey,PersistentDataType.STRING,parcel.id);state.getPersistentDataContainer().set(placementKey,PersistentDataType.STRING,parcel.placementToken);if(!state.update(true,false)){block.setType(Material.AIR,false);failSpawn(parcel,receiver,"Cannot tag parcel.");return;}}parcel.state=State.DELIVERED;parcel.delivered=System.currentTimeMillis();persistAsync(()->{tell(receiver,"&aParcel delivered! &f"+parcel.worldName+" &e"+parcel.x+" "+parcel.y+" "+parcel.z+"&f. Unlock code: &e"+parcel.code);notifySender(parcel,"&a"+parcel.receiverName+" accepted parcel "+parcel.id+" in "+parcel.worldName+".");},()->{parcel.state=State.SPAWNING;parcel.delivered=0;getLogger().severe("Failed to persist placed parcel "+parcel.id+". Receiver must retry acceptance.");tell(receiver,"Storage failure during placement. Parcel remains locked for recovery.");});}
    /**
     * Only a PENDING request can be declined; an accepted one in SPAWNING cannot.
     */
    private void decline(Player receiver, Parcel parcel) { if(!parcel.receiver.equals(receiver.getUniqueId())||parcel.state!=State.PENDING){tell(receiver,"You cannot decline this request.");return;}turnToReturn(parcel,"declined"); }
    /**
     * The sender may cancel before acceptance or after delivery, but not while SPAWNING or during
     * a claim.
     */
    private void cancel(Player sender, Parcel parcel) { if(!parcel.sender.equals(sender.getUniqueId())){tell(sender,"Only the original sender can cancel a parcel.");return;}if(parcel.state!=State.PENDING&&parcel.state!=State.DELIVERED){tell(sender,"This parcel cannot be cancelled.");return;}turnToReturn(parcel,"cancelled"); }
    /**
     * Moves a PENDING or DELIVERED parcel to RETURNABLE, returning silently when a write is in
     * flight or the state is anything else. After the commit a placed barrel is removed if its
     * chunk is loaded; otherwise chunkLoad removes it later.
     */
    private void turnToReturn(Parcel parcel,String reason){if(mutationBusy||(parcel.state!=State.PENDING&&parcel.state!=State.DELIVERED))return;State old=parcel.state;parcel.state=State.RETURNABLE;persistAsync(()->{removeBoxIfOwned(parcel);notifySender(parcel,"&eParcel "+parcel.id+" was "+reason+". Your items are safe in &e/sa returns &fand can be reclaimed.");Player receiver=Bukkit.getPlayer(parcel.receiver);if(receiver!=null&&"declined".equals(reason))tell(receiver,"&cParcel declined; sender may reclaim it.");},()->{parcel.state=old;getLogger().severe("Could not save return for "+parcel.id);});}
    /**
     * Returned items go through the same claim path as deliveries.
     */
    private void reclaim(Player sender, Parcel parcel) { if(!parcel.sender.equals(sender.getUniqueId())||parcel.state!=State.RETURNABLE){tell(sender,"This parcel isn't available for return to you.");return;}deliverToInventory(sender,parcel,"Item returned to your inventory."); }
    /**
     * Either party may view the code while PENDING or DELIVERED.
     */
    private void showCode(Player sender,Parcel p){if(!p.sender.equals(sender.getUniqueId())&&!p.receiver.equals(sender.getUniqueId())){tell(sender,"This is not your parcel.");return;}if(p.state!=State.PENDING&&p.state!=State.DELIVERED){tell(sender,"This code is no longer active.");return;}tell(sender,"Parcel &e"+p.id+"&f - private delivery code: &e&l"+p.code);}
    /**
     * Lists up to 20 of the newest PENDING, SPAWNING or DELIVERED parcels and re-shows the request
     * buttons for incoming ones not yet placed.
     */
    private void listParcels(Player player, boolean incoming) { List<Parcel> list = parcels.values().stream().filter(p -> incoming ? p.receiver.equals(player.getUniqueId()) : p.sender.equals(player.getUniqueId())).filter(p -> p.state==State.PENDING||p.state==State.SPAWNING||p.state==State.DELIVERED).sorted((a,b)->Long.compare(b.created,a.created)).limit(20).toList(); if (list.isEmpty()) tell(player, incoming ? "No incoming parcels." : "No outgoing parcels."); else { tell(player, incoming ? "&6Incoming parcels:" : "&6Your outgoing parcels:"); for (Parcel p : list) { tell(player, "&e" + p.id + " &7[" + p.state + "] &f" + (incoming ? "From " + p.senderName : "To " + p.receiverName) + " &7@ " + p.x + " " + p.y + " " + p.z); if (incoming && (p.state==State.PENDING||p.state==State.SPAWNING)) showRequest(player, p); } } }
    /**
     * Lists every RETURNABLE parcel of the sender, without a limit.
     */
    private void listReturns(Player player) { List<Parcel> returnable = parcels.values().stream().filter(p -> p.sender.equals(player.getUniqueId()) && p.state==State.RETURNABLE).toList(); if (returnable.isEmpty()) tell(player, "Your return inbox is empty."); else { tell(player, "&6Returned items (use /sa reclaim <id>):"); for (Parcel p : returnable) tell(player, "&e" + p.id + "&7 - &f" + parcelSummary(p)); } }

    /**
     * Pays out a DELIVERED parcel to its receiver or a RETURNABLE one to its sender. It needs one
     * empty main-inventory slot per stack, commits CLAIMING or RETURN_CLAIMING before giving
     * anything, re-checks space when the write lands, puts each stack in the first empty slot,
     * saves player data, then commits CLAIMED. A failed save or failed final write leaves the
     * claiming state for audit, so a second claim is refused; if space vanished before payout, the
     * old state is written back.
     */
    private void deliverToInventory(Player player, Parcel parcel,String message){if(mutationBusy){tell(player,"Another storage action is in progress.");return;}if(parcel.state==State.DELIVERED&&!parcel.receiver.equals(player.getUniqueId()))return;if(parcel.state==State.RETURNABLE&&!parcel.sender.equals(player.getUniqueId()))return;if(parcel.state!=State.DELIVERED&&parcel.state!=State.RETURNABLE)return;ItemStack[] items;try{items=parcel.items();}catch(Exception e){getLogger().severe("Unreadable escrow "+parcel.id+": "+e);return;}int required=(int)Arrays.stream(items).filter(i->i!=null&&!i.getType().isAir()).count();if(freeInventorySlots(player.getInventory())<required){tell(player,"You need "+required+" EMPTY inventory slots to claim all "+required+" stacks.");return;}State old=parcel.state;parcel.state=old==State.RETURNABLE?State.RETURN_CLAIMING:State.CLAIMING;persistAsync(()->{Player online=Bukkit.getPlayer(player.getUniqueId());if(online==null||freeInventorySlots(online.getInventory())<required){parcel.state=old;persistAsync(()->{if(online!=null)tell(online,"You must be online with an empty slot.");},()->parcel.state=old==State.RETURNABLE?State.RETURN_CLAIMING:State.CLAIMING);return;}for(ItemStack item:items){if(item==null||item.getType().isAir())continue;int slot=firstEmptySlot(online.getInventory());if(slot<0){getLogger().severe("Inventory changed during claim for "+parcel.id);return;}online.getInventory().setItem(slot,item.clone());}try{online.saveData();}catch(Exception e){getLogger().severe("RECOVERY REQUIRED inventory save failed for "+parcel.id+": "+e);tell(online,"Inventory save error. Parcel requires administrator reconciliation: "+parcel.id);return;}parcel.state=State.CLAIMED;persistAsync(()->{if(old==State.DELIVERED)removeBoxIfOwned(parcel);tell(online,"&a"+message+" &f"+parcelSummary(parcel));if(old==State.DELIVERED)notifySender(parcel,"&a"+parcel.receiverName+" claimed parcel "+parcel.id+".");},()->{parcel.state=old==State.RETURNABLE?State.RETURN_CLAIMING:State.CLAIMING;getLogger().severe("RECOVERY REQUIRED: player inventory saved but claim SQL update failed: "+parcel.id);tell(online,"Parcel requires admin review ("+parcel.id+"); do NOT claim again.");});},()->{parcel.state=old;tell(player,"Storage failure: item remains in escrow.");});}
    /**
     * Counts empty slots 0 to 35, the hotbar and main storage, leaving out armour and off-hand.
     */
    private int freeInventorySlots(PlayerInventory inventory){int empty=0;for(int i=0;i<36;i++){ItemStack s=inventory.getItem(i);if(s==null||s.getType().isAir())empty++;}return empty;}
    /**
     * Index of the first empty slot in 0 to 35, or -1 when none is free.
     */
    private int firstEmptySlot(PlayerInventory inventory){for(int i=0;i<36;i++){ItemStack s=inventory.getItem(i);if(s==null||s.getType().isAir())return i;}return -1;}

    /**
     * A spot is usable when it is air, above the world's lowest layer, and resting on a solid
     * block.
     */
    private boolean safeSpot(Block block) { return block.getType().isAir() && block.getY() > block.getWorld().getMinHeight() && block.getRelative(0, -1, 0).getType().isSolid(); }
    /**
     * Returns the parcel id stored on a tile entity, or an empty string when the block has no tile
     * state or no tag.
     */
    private String parcelTag(Block block) { if (!(block.getState() instanceof TileState state)) return ""; String value = state.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING); return value == null ? "" : value; }
    /**
     * A block is this parcel's barrel only if world, coordinates, stored id and placement token
     * all match; a parcel with a null token is matched on id alone.
     */
    private boolean validMarker(Block block,Parcel parcel){if(!(block.getState() instanceof TileState state))return false;String id=state.getPersistentDataContainer().get(tagKey,PersistentDataType.STRING);String token=state.getPersistentDataContainer().get(placementKey,PersistentDataType.STRING);return(parcel.worldUuid!=null?parcel.worldUuid.equals(block.getWorld().getUID()):parcel.worldName.equals(block.getWorld().getName()))&&parcel.x==block.getX()&&parcel.y==block.getY()&&parcel.z==block.getZ()&&parcel.id.equals(id)&&(parcel.placementToken==null||parcel.placementToken.equals(token));}
    /**
     * Scans every non-VOID parcel linearly, so each protected-block check costs one pass over the
     * map; the block must also carry a matching tag.
     */
    private Parcel parcelAt(Block block) { for (Parcel p : parcels.values()) if (p.state!=State.VOID&&(p.worldUuid!=null?p.worldUuid.equals(block.getWorld().getUID()):p.worldName.equals(block.getWorld().getName())) && p.x == block.getX() && p.y == block.getY() && p.z == block.getZ() && validMarker(block,p)) return p; return null; }
    /**
     * Clears the block only when its chunk is already loaded and the tag matches; barrels in
     * unloaded chunks are removed later by chunkLoad.
     */
    private void removeBoxIfOwned(Parcel parcel) { World world = resolveStoredWorld(parcel); if (world == null || !world.isChunkLoaded(parcel.x >> 4, parcel.z >> 4)) return; Block block = world.getBlockAt(parcel.x, parcel.y, parcel.z); if (validMarker(block, parcel)) block.setType(Material.AIR, false); }

    /**
     * Runs at HIGHEST even for cancelled events, and only for main-hand right clicks so each click
     * is handled once. A click on a parcel barrel is cancelled so the container never opens; only
     * the receiver, outside any lockout, gets the code menu.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=false) public void interact(PlayerInteractEvent event) { if(event.getHand()!=EquipmentSlot.HAND||event.getClickedBlock()==null||event.getAction()!=Action.RIGHT_CLICK_BLOCK)return;Parcel parcel=parcelAt(event.getClickedBlock());if(parcel==null)return;event.setCancelled(true);if(!validMarker(event.getClickedBlock(),parcel)){tell(event.getPlayer(),"Parcel protection tag is missing. Contact an admin.");return;}if(!parcel.receiver.equals(event.getPlayer().getUniqueId())){tell(event.getPlayer(),"&cThis locked parcel belongs to "+parcel.receiverName+".");return;}if(System.currentTimeMillis()<parcel.lockedUntil){tell(event.getPlayer(),"&cToo many incorrect attempts. Try again after the lockout ends.");return;}event.getPlayer().openInventory(new CodeMenu(parcel).inventory); }
    /**
     * The barrel is guarded against breaking, burning, pistons and explosions, and its inventory
     * cannot open or take part in item transfers; explosions drop only the parcel block from their
     * list instead of being cancelled.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void blockBreak(BlockBreakEvent event){if(parcelAt(event.getBlock())!=null){event.setCancelled(true);tell(event.getPlayer(),"This is a protected SendAnywhere parcel.");}} @EventHandler(priority=EventPriority.HIGHEST) public void burn(BlockBurnEvent event){if(parcelAt(event.getBlock())!=null)event.setCancelled(true);} @EventHandler(priority=EventPriority.HIGHEST) public void pistonExtend(BlockPistonExtendEvent event){if(event.getBlocks().stream().anyMatch(b->parcelAt(b)!=null))event.setCancelled(true);} @EventHandler(priority=EventPriority.HIGHEST) public void pistonRetract(BlockPistonRetractEvent event){if(event.getBlocks().stream().anyMatch(b->parcelAt(b)!=null))event.setCancelled(true);} @EventHandler(priority=EventPriority.HIGHEST) public void entityExplode(EntityExplodeEvent event){event.blockList().removeIf(b->parcelAt(b)!=null);} @EventHandler(priority=EventPriority.HIGHEST) public void blockExplode(BlockExplodeEvent event){event.blockList().removeIf(b->parcelAt(b)!=null);} @EventHandler(priority=EventPriority.HIGHEST) public void inventoryMove(InventoryMoveItemEvent event){if(isParcelInventory(event.getSource())||isParcelInventory(event.getDestination()))event.setCancelled(true);} @EventHandler(priority=EventPriority.HIGHEST) public void inventoryOpen(InventoryOpenEvent event){if(isParcelInventory(event.getInventory()))event.setCancelled(true);} private boolean isParcelInventory(Inventory inventory){if(inventory.getHolder() instanceof BlockState state)return parcelAt(state.getBlock())!=null;return false;}

    // With the resource-pack font enabled, each title is a private-use glyph starting at U+E000.
    private Component guiTitle(String title){if(getConfig().getBoolean("ui.use-resource-pack-font",false)){int glyph=switch(title){case"Incoming Parcel"->1;case"Unlock Parcel"->2;case"Claim Parcel"->3;case"Choose Receiver"->4;case"Quick Send"->5;default->0;};return Component.text(String.valueOf((char)(0xE000+glyph))).font(new NamespacedKey("sendanywhere","ui"));}return Component.text("SendAnywhere | "+title,NamedTextColor.DARK_GREEN);}
    /**
     * Builds a named item like menuItem and adds lore lines with & colour codes translated.
     */
    private ItemStack label(Material material,String heading,String... lore){ItemStack out=menuItem(material,heading);ItemMeta meta=out.getItemMeta();if(meta!=null){List<String> lines=new ArrayList<>();for(String line:lore)lines.add(ChatColor.translateAlternateColorCodes('&',line));meta.setLore(lines);out.setItemMeta(meta);}return out;}

    /**
     * Compose draft: a 54-slot menu whose slots 0 to 26 are controls redrawn by repaint and whose
     * slots 27 to 53 hold the real items. Coordinates start at the player's block position and
     * dimension at same. switching marks a deliberate close for a prompt or submenu so the close
     * handler keeps the draft; committing marks a send in progress.
     */
    private final class ComposeMenu implements InventoryHolder{final UUID owner;final Inventory inventory;UUID receiver;String receiverName;String dimension="same";int x,y,z;boolean switching;boolean committing;ComposeMenu(Player p){owner=p.getUniqueId();x=p.getLocation().getBlockX();y=p.getLocation().getBlockY();z=p.getLocation().getBlockZ();inventory=Bukkit.createInventory(this,54,guiTitle("Create Parcel"));repaint();}ItemStack[] contents(){ItemStack[] a=new ItemStack[27];for(int i=0;i<a.length;i++){ItemStack item=inventory.getItem(CONTENT_FIRST+i);a[i]=item==null?null:item.clone();}return a;}void clearContents(){for(int slot=CONTENT_FIRST;slot<CONTENT_LIMIT;slot++)inventory.setItem(slot,null);}void repaint(){for(int slot=0;slot<CONTENT_FIRST;slot++)inventory.setItem(slot,menuItem(Material.WHITE_STAINED_GLASS_PANE,"&f"));inventory.setItem(1,label(Material.COMPASS,"&8Coordinates","&7"+x+"  "+y+"  "+z,"&eClick to enter new coordinates"));inventory.setItem(4,label(Material.END_PORTAL_FRAME,"&8Dimension: &0"+dimension.toUpperCase(Locale.ROOT),"&7Same / Overworld / Nether / End","&eClick to change dimension"));inventory.setItem(7,label(Material.PLAYER_HEAD,"&8Receiver: &0"+(receiverName==null?"Select player":receiverName),"&eClick to pick a player","&7Or /sa receiver <username>"));inventory.setItem(13,label(Material.BARREL,"&8Parcel Contents","&7Put up to 27 stacks below","&7Drag or click items from your inventory"));inventory.setItem(18,label(Material.BARRIER,"&cCancel","&7Return all draft items"));inventory.setItem(22,label(Material.PAPER,"&8"+Arrays.stream(contents()).filter(i->i!=null&&!i.getType().isAir()).count()+" / 27 slots occupied","&7Physical parcel delivery"));inventory.setItem(26,label(Material.LIME_CONCRETE,"&aConfirm Send","&7Save all items safely and notify recipient"));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * Lists up to 36 other online players as heads in slots 9 to 44, with a back arrow in slot 0
     * and an offline hint in slot 49.
     */
    private final class ReceiverPicker implements InventoryHolder{final UUID owner;final Inventory inventory;ReceiverPicker(Player p){owner=p.getUniqueId();inventory=Bukkit.createInventory(this,54,guiTitle("Choose Receiver"));inventory.setItem(0,label(Material.ARROW,"&7Back to parcel"));int slot=9;for(Player online:Bukkit.getOnlinePlayers()){if(online.getUniqueId().equals(owner))continue;if(slot>=45)break;ItemStack head=new ItemStack(Material.PLAYER_HEAD);SkullMeta meta=(SkullMeta)head.getItemMeta();if(meta!=null){meta.setOwningPlayer(online);meta.setDisplayName(ChatColor.GREEN+online.getName());head.setItemMeta(meta);}inventory.setItem(slot++,head);}inventory.setItem(49,label(Material.NAME_TAG,"&eOffline receiver?","&7Type /sa receiver <username> in chat"));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * Read-only preview that copies the parcel's items into the content slots, with decline at 18
     * and accept at 26.
     */
    private final class ReceiverPreviewMenu implements InventoryHolder{final String parcelId;final Inventory inventory;ReceiverPreviewMenu(Parcel p){parcelId=p.id;inventory=Bukkit.createInventory(this,54,guiTitle("Incoming Parcel"));inventory.setItem(1,label(Material.PLAYER_HEAD,"&8Sender: &0"+p.senderName));inventory.setItem(4,label(Material.COMPASS,"&8Destination: &0"+p.worldName,"&7"+p.x+"  "+p.y+"  "+p.z));inventory.setItem(7,label(Material.PAPER,"&8Contents","&7"+parcelSummary(p)));ItemStack[] items=p.items();for(int i=0;i<27;i++)if(items[i]!=null)inventory.setItem(CONTENT_FIRST+i,items[i]);inventory.setItem(18,menuItem(Material.RED_CONCRETE,"&cDecline"));inventory.setItem(26,menuItem(Material.LIME_CONCRETE,"&aAccept Delivery"));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * NUMBER_SLOTS[n] is the slot of digit n: 0 sits at slot 22, below 1 to 9 in slots 9 to 17.
     * digits holds up to four typed digits, and redraw shows them masked, so two digits appear as
     * ●●__.
     */
    private static final int[] NUMBER_SLOTS={22,9,10,11,12,13,14,15,16,17};private final class CodeMenu implements InventoryHolder{final String parcelId;final Inventory inventory;String digits="";CodeMenu(Parcel p){parcelId=p.id;inventory=Bukkit.createInventory(this,54,guiTitle("Unlock Parcel"));for(int i=0;i<=9;i++)inventory.setItem(NUMBER_SLOTS[i],menuItem(Material.PAPER,"&e"+i));inventory.setItem(21,menuItem(Material.RED_CONCRETE,"&cCLEAR"));inventory.setItem(23,menuItem(Material.LIME_CONCRETE,"&aUNLOCK"));redraw();}void redraw(){inventory.setItem(4,menuItem(Material.NAME_TAG,"&8PIN: &0"+"●".repeat(digits.length())+"_".repeat(4-digits.length())));inventory.setItem(2,menuItem(Material.BARREL,"&8Parcel: &0"+parcelId));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * Shown after a correct code; back at 18 reopens the keypad and CLAIM ALL at 26 pays out.
     */
    private final class ClaimMenu implements InventoryHolder{final String parcelId;final Inventory inventory;ClaimMenu(Parcel p){parcelId=p.id;inventory=Bukkit.createInventory(this,54,guiTitle("Claim Parcel"));inventory.setItem(1,label(Material.PLAYER_HEAD,"&8From &0"+p.senderName));inventory.setItem(4,label(Material.BARREL,"&8PIN verified","&7"+parcelSummary(p)));ItemStack[] items=p.items();for(int i=0;i<27;i++)if(items[i]!=null)inventory.setItem(CONTENT_FIRST+i,items[i]);inventory.setItem(18,menuItem(Material.ARROW,"&7Back"));inventory.setItem(26,label(Material.LIME_CONCRETE,"&aCLAIM ALL","&7Requires empty inventory slots"));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * Keeps clones of the arguments and the stack plus the world UUID so the confirm click can
     * reject a changed stack or remapped world.
     */
    private final class SendConfirmMenu implements InventoryHolder{final String[] args;final UUID originalWorldUuid;final ItemStack previewItem;final Inventory inventory;SendConfirmMenu(String[] a,World world,ItemStack item,String receiver,int x,int y,int z){args=a.clone();originalWorldUuid=world.getUID();previewItem=item.clone();inventory=Bukkit.createInventory(this,54,guiTitle("Quick Send"));inventory.setItem(11,item.clone());inventory.setItem(13,menuItem(Material.COMPASS,"&6"+world.getName()+" &f"+x+" "+y+" "+z));inventory.setItem(15,menuItem(Material.NAME_TAG,"&eReceiver: "+receiver));inventory.setItem(21,menuItem(Material.RED_CONCRETE,"&cCANCEL"));inventory.setItem(23,menuItem(Material.LIME_CONCRETE,"&aCONFIRM SEND"));}@Override public Inventory getInventory(){return inventory;}}
    /**
     * Reuses the player's draft or makes one, refusing while a send is saving it. The menu opens
     * on the next tick with switching set meanwhile, so closing the previous menu does not hand
     * the draft's items back.
     */
    private void openCompose(Player p){ComposeMenu draft=drafts.get(p.getUniqueId());if(draft==null||draft.committing){if(draft!=null&&draft.committing){tell(p,"A parcel send is still being saved.");return;}draft=new ComposeMenu(p);drafts.put(p.getUniqueId(),draft);}draft.switching=true;ComposeMenu opened=draft;Bukkit.getScheduler().runTask(this,()->{if(p.isOnline()){p.openInventory(opened.inventory);opened.switching=false;opened.repaint();}});}
    /**
     * Makes a single named item with & colour codes translated.
     */
    private ItemStack menuItem(Material material,String name){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();if(meta!=null){meta.setDisplayName(ChatColor.translateAlternateColorCodes('&',name));item.setItemMeta(meta);}return item;}
    /**
     * Gives draft items back with addItem, which returns what did not fit; leftovers go back into
     * free content slots and the draft is kept, so nothing is dropped. Only a fully emptied draft
     * is removed, and player data is saved either way.
     */
    private void returnDraft(Player p,ComposeMenu draft){ItemStack[] items=draft.contents();draft.clearContents();List<ItemStack> overflow=new ArrayList<>();for(ItemStack item:items)if(item!=null&&!item.getType().isAir())overflow.addAll(p.getInventory().addItem(item.clone()).values());if(!overflow.isEmpty()){getLogger().severe("Draft overflow for "+p.getName()+". Retaining draft until space is available.");int slot=CONTENT_FIRST;for(ItemStack item:overflow){while(slot<CONTENT_LIMIT&&draft.inventory.getItem(slot)!=null)slot++;if(slot<CONTENT_LIMIT)draft.inventory.setItem(slot++,item);}tell(p,"Your inventory is full. Use /sa again to retrieve remaining draft items.");}else drafts.remove(p.getUniqueId());try{p.saveData();}catch(Exception e){getLogger().severe("Draft playerdata save failed: "+e);}}
    /**
     * Accepts spaces or commas between three integers; x and z beyond ±29,999,984 are rejected
     * here, while y is left to validDestination at send time. The long cast keeps Math.abs from
     * overflowing on Integer.MIN_VALUE.
     */
    private void setComposeCoordinates(Player p,String text){ComposeMenu d=drafts.get(p.getUniqueId());if(d==null){tell(p,"Open /sa first.");return;}try{String[] parts=text.trim().replace(",", " ").split("\\s+");if(parts.length!=3)throw new NumberFormatException();int nx=Integer.parseInt(parts[0]),ny=Integer.parseInt(parts[1]),nz=Integer.parseInt(parts[2]);if(Math.abs((long)nx)>29_999_984||Math.abs((long)nz)>29_999_984)throw new NumberFormatException();d.x=nx;d.y=ny;d.z=nz;openCompose(p);}catch(NumberFormatException e){tell(p,"Type three whole coordinates, e.g. 120 64 -350. Your draft is retained.");}}
    /**
     * Applies the same receiver rules as send(), then reopens the draft to show the choice.
     */
    private void setComposeReceiver(Player p,String name){ComposeMenu d=drafts.get(p.getUniqueId());if(d==null){tell(p,"Open /sa first.");return;}OfflinePlayer target=Bukkit.getOfflinePlayer(name);if((!target.hasPlayedBefore()&&!target.isOnline())||target.getName()==null||target.getUniqueId().equals(p.getUniqueId())){tell(p,"Receiver must have joined before and cannot be yourself.");return;}d.receiver=target.getUniqueId();d.receiverName=target.getName();openCompose(p);}

    /**
     * Dispatches clicks by the top inventory's holder. In the compose menu only the owner acts;
     * content slots allow plain left and right clicks, bottom-inventory clicks that could push
     * items into the control rows are cancelled, and the dimension button cycles with (index + 1)
     * % 4, so end wraps to same. Opening, closing and sending run on the next tick. The keypad
     * counts wrong codes, locks after maximum-code-attempts (default 5) for code-lockout-seconds
     * (default 120, i.e. 120,000 ms), and opens the claim menu only within reach of the real
     * barrel.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void guiClick(InventoryClickEvent event){InventoryHolder holder=event.getView().getTopInventory().getHolder();if(holder instanceof ComposeMenu d){if(!(event.getWhoClicked() instanceof Player p)||!d.owner.equals(p.getUniqueId())){event.setCancelled(true);return;}if(d.committing){event.setCancelled(true);return;}int slot=event.getRawSlot();if(slot>=CONTENT_FIRST&&slot<CONTENT_LIMIT){if(event.getClick()!=ClickType.LEFT&&event.getClick()!=ClickType.RIGHT)event.setCancelled(true);return;}if(event.getClickedInventory()==event.getView().getBottomInventory()){if(event.isShiftClick()||event.getClick()==ClickType.DOUBLE_CLICK||event.getClick()==ClickType.NUMBER_KEY||event.getClick()==ClickType.SWAP_OFFHAND||event.getClick()==ClickType.DROP||event.getClick()==ClickType.CONTROL_DROP)event.setCancelled(true);return;}event.setCancelled(true);if(event.getClickedInventory()!=d.inventory)return;if(slot==1){d.switching=true;prompts.put(p.getUniqueId(),Prompt.COORDS);Bukkit.getScheduler().runTask(this,()->{p.closeInventory();tell(p,"&eType X Y Z in chat (or /sa coords X Y Z). Your parcel items stay reserved.");});}else if(slot==4){String[] dimensions={"same","overworld","nether","end"};int index=Arrays.asList(dimensions).indexOf(d.dimension);d.dimension=dimensions[(index+1)%dimensions.length];d.repaint();}else if(slot==7){d.switching=true;Bukkit.getScheduler().runTask(this,()->p.openInventory(new ReceiverPicker(p).inventory));}else if(slot==18){Bukkit.getScheduler().runTask(this,()->{p.closeInventory();returnDraft(p,d);});}else if(slot==26)Bukkit.getScheduler().runTask(this,()->sendComposed(p,d));return;}if(holder instanceof ReceiverPicker picker){event.setCancelled(true);if(!(event.getWhoClicked() instanceof Player p)||!picker.owner.equals(p.getUniqueId()))return;if(event.getClickedInventory()!=picker.inventory)return;if(event.getRawSlot()==0){openCompose(p);return;}ItemStack item=event.getCurrentItem();if(item==null||item.getType()!=Material.PLAYER_HEAD)return;ItemMeta meta=item.getItemMeta();if(!(meta instanceof SkullMeta skull)||skull.getOwningPlayer()==null){prompts.put(p.getUniqueId(),Prompt.RECEIVER);Bukkit.getScheduler().runTask(this,()->{p.closeInventory();tell(p,"&eType the receiver username in chat or /sa receiver <name>.");});return;}OfflinePlayer target=skull.getOwningPlayer();ComposeMenu d=drafts.get(p.getUniqueId());if(d!=null){d.receiver=target.getUniqueId();d.receiverName=target.getName();openCompose(p);}return;}if(holder instanceof SendConfirmMenu confirm){event.setCancelled(true);if(event.getClickedInventory()!=confirm.inventory)return;if(event.getRawSlot()==23&&event.getWhoClicked() instanceof Player quickPlayer){String[] recorded=confirm.args.clone();Bukkit.getScheduler().runTask(this,()->{if(mutationBusy){tell(quickPlayer,"Storage busy; try again.");return;}ItemStack current=quickPlayer.getInventory().getItem(Integer.parseInt(recorded[0])-1);if(current==null||!current.equals(confirm.previewItem)){tell(quickPlayer,"Stack changed; prepare again.");return;}quickPlayer.closeInventory();World destination=resolveDestination(quickPlayer,recorded.length==6?recorded[2]:null);if(destination==null||!confirm.originalWorldUuid.equals(destination.getUID())){tell(quickPlayer,"World changed since preview.");return;}send(quickPlayer,recorded,true);});}else if(event.getRawSlot()==21&&event.getWhoClicked() instanceof Player cancelPlayer)Bukkit.getScheduler().runTask(this,()->cancelPlayer.closeInventory());return;}if(holder instanceof ReceiverPreviewMenu preview){event.setCancelled(true);if(mutationBusy||event.getClickedInventory()!=preview.inventory||!(event.getWhoClicked() instanceof Player p))return;Parcel parcel=parcels.get(preview.parcelId);if(parcel==null)return;if(event.getRawSlot()==26)Bukkit.getScheduler().runTask(this,()->{p.closeInventory();confirmAccept(p,parcel);});else if(event.getRawSlot()==18)Bukkit.getScheduler().runTask(this,()->{p.closeInventory();decline(p,parcel);});return;}if(holder instanceof ClaimMenu claim){event.setCancelled(true);if(!(event.getWhoClicked() instanceof Player p)||event.getClickedInventory()!=claim.inventory)return;Parcel parcel=parcels.get(claim.parcelId);if(parcel==null)return;if(event.getRawSlot()==18)Bukkit.getScheduler().runTask(this,()->p.openInventory(new CodeMenu(parcel).inventory));if(event.getRawSlot()==26&&parcel.receiver.equals(p.getUniqueId())&&parcelReachable(p,parcel))Bukkit.getScheduler().runTask(this,()->{p.closeInventory();deliverToInventory(p,parcel,"Parcel claimed!");});return;}if(!(holder instanceof CodeMenu code)){return;}event.setCancelled(true);if(mutationBusy||!(event.getWhoClicked() instanceof Player p)||event.getClickedInventory()!=code.inventory)return;Parcel parcel=parcels.get(code.parcelId);if(parcel==null||parcel.state!=State.DELIVERED||!parcel.receiver.equals(p.getUniqueId())){Bukkit.getScheduler().runTask(this,()->p.closeInventory());return;}int slot=event.getRawSlot();if(slot==21){code.digits="";code.redraw();return;}if(slot==23){if(code.digits.length()!=4){tell(p,"Enter all four digits.");return;}if(System.currentTimeMillis()<parcel.lockedUntil){Bukkit.getScheduler().runTask(this,()->p.closeInventory());return;}if(!parcel.code.equals(code.digits)){parcel.failures++;int max=Math.max(1,getConfig().getInt("maximum-code-attempts",5));if(parcel.failures>=max){parcel.failures=0;parcel.lockedUntil=System.currentTimeMillis()+1000L*Math.max(1,getConfig().getLong("code-lockout-seconds",120));tell(p,"&cPIN locked temporarily.");Bukkit.getScheduler().runTask(this,()->p.closeInventory());}else tell(p,"&cWrong PIN. Remaining: "+(max-parcel.failures));persistAsync(()->{},()->getLogger().severe("Cannot save failed PIN attempt for "+parcel.id));code.digits="";code.redraw();return;}if(!parcelReachable(p,parcel)){tell(p,"Stay within five blocks of the real parcel.");return;}Bukkit.getScheduler().runTask(this,()->p.openInventory(new ClaimMenu(parcel).inventory));return;}
        // Appends the digit whose slot was clicked, up to four digits; other slots only redraw.
        for(int n=0;n<=9;n++)if(NUMBER_SLOTS[n]==slot&&code.digits.length()<4)code.digits+=n;code.redraw();
    }
    /**
     * Reachable means the same world, state DELIVERED, within 5 blocks of the barrel centre
     * (squared distance at most 25), a loaded chunk and a matching marker.
     */
    private boolean parcelReachable(Player p,Parcel parcel){World w=resolveStoredWorld(parcel);return w!=null&&w.getUID().equals(p.getWorld().getUID())&&parcel.state==State.DELIVERED&&p.getLocation().distanceSquared(new Location(w,parcel.x+0.5,parcel.y+0.5,parcel.z+0.5))<=25&&w.isChunkLoaded(parcel.x>>4,parcel.z>>4)&&validMarker(w.getBlockAt(parcel.x,parcel.y,parcel.z),parcel);}

    /**
     * Drags in the compose menu are allowed only when every dragged slot is a content slot, and
     * drags in the other menus are cancelled. On close, a draft that is neither switching nor
     * committing is returned one tick later, unless the player reopened it or it was replaced.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void guiDrag(InventoryDragEvent event){InventoryHolder holder=event.getView().getTopInventory().getHolder();if(holder instanceof ComposeMenu d){if(d.committing||event.getRawSlots().stream().anyMatch(slot->slot<CONTENT_FIRST))event.setCancelled(true);return;}if(holder instanceof CodeMenu||holder instanceof SendConfirmMenu||holder instanceof ReceiverPreviewMenu||holder instanceof ReceiverPicker||holder instanceof ClaimMenu)event.setCancelled(true);} @EventHandler public void guiClose(InventoryCloseEvent event){if(!(event.getInventory().getHolder() instanceof ComposeMenu d)||!(event.getPlayer() instanceof Player p)||d.switching||d.committing||!drafts.containsKey(p.getUniqueId()))return;if(isEnabled())Bukkit.getScheduler().runTask(this,()->{if(drafts.get(p.getUniqueId())!=d||!p.isOnline()||p.getOpenInventory().getTopInventory()==d.inventory)return;returnDraft(p,d);});}
    /**
     * Quitting drops any chat prompt and returns an uncommitted draft before the player's data is
     * saved. Chat runs off the server thread, so the prompt is taken from the concurrent map and
     * the answer applied on the next tick; the message is cancelled so others do not see it.
     */
    @EventHandler public void quit(PlayerQuitEvent event){prompts.remove(event.getPlayer().getUniqueId());ComposeMenu d=drafts.get(event.getPlayer().getUniqueId());if(d!=null&&!d.committing)returnDraft(event.getPlayer(),d);} @EventHandler(priority=EventPriority.HIGHEST) public void chat(AsyncPlayerChatEvent event){Prompt prompt=prompts.remove(event.getPlayer().getUniqueId());if(prompt==null)return;event.setCancelled(true);String message=event.getMessage();Bukkit.getScheduler().runTask(this,()->{Player p=event.getPlayer();if(!p.isOnline())return;if(prompt==Prompt.COORDS)setComposeCoordinates(p,message);else setComposeReceiver(p,message.trim());});}
    /**
     * Waits 30 ticks after joining, then shows up to five waiting requests and counts returnable
     * parcels.
     */
    @EventHandler public void join(PlayerJoinEvent event) { Bukkit.getScheduler().runTaskLater(this, () -> { Player player=event.getPlayer();if(!player.isOnline())return;List<Parcel> pending=parcels.values().stream().filter(p->p.receiver.equals(player.getUniqueId())&&(p.state==State.PENDING||p.state==State.SPAWNING)).limit(5).toList();for(Parcel p:pending)showRequest(player,p);long n=parcels.values().stream().filter(p->p.sender.equals(player.getUniqueId())&&p.state==State.RETURNABLE).count();if(n>0)tell(player,"You have &e"+n+"&f returned SendAnywhere parcel(s). Use &e/sa returns&f."); }, 30L); }
    /**
     * Barrels of CLAIMED or RETURNABLE parcels whose chunk was unloaded when they ended are
     * removed as the chunk loads, one tick later and only if the tag still matches.
     */
    @EventHandler public void chunkLoad(ChunkLoadEvent event) { for (BlockState blockState : event.getChunk().getTileEntities()) { if (!(blockState instanceof TileState state)) continue; String id = state.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING); if (id == null) continue; Parcel parcel = parcels.get(id); if (parcel != null && (parcel.state==State.CLAIMED||parcel.state==State.RETURNABLE)) { Block block = state.getBlock(); Bukkit.getScheduler().runTask(this, () -> { if (validMarker(block,parcel)) block.setType(Material.AIR, false); }); } } }

    /**
     * PENDING expires request-expiry-hours after creation (24 h = 86,400,000 ms) and DELIVERED
     * parcel-expiry-days after delivery (7 days = 604,800,000 ms); both settings are at least 1,
     * and other states do not expire.
     */
    private boolean expired(Parcel parcel) { long now = System.currentTimeMillis(); if (parcel.state==State.PENDING) return now - parcel.created >= Math.max(1, getConfig().getLong("request-expiry-hours", 24)) * 3_600_000L; if (parcel.state==State.DELIVERED) return now - parcel.delivered >= Math.max(1, getConfig().getLong("parcel-expiry-days", 7)) * 86_400_000L; return false; }
    /**
     * At most one parcel is turned into a return per run, since turnToReturn starts a write and a
     * second call would find mutationBusy set; the rest wait for later runs.
     */
    private void expireParcels() { List<Parcel> snapshot=new ArrayList<>(parcels.values()); if(mutationBusy)return;for(Parcel p:snapshot)if(expired(p)){turnToReturn(p,"expired");break;} }

    /**
     * Messages the sender only if online; nothing is queued.
     */
    private void notifySender(Parcel parcel, String message) { Player sender = Bukkit.getPlayer(parcel.sender); if (sender != null) tell(sender, message); }
    /**
     * Prefixes each message and translates & colour codes.
     */
    private void tell(CommandSender sender, String message) { sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&6SendAnywhere&8] &f" + message)); }

    /**
     * Creates the data folder and opens parcels.db through the SQLite JDBC driver. WAL journaling
     * with synchronous FULL makes a commit durable before success is reported, and busy_timeout
     * waits up to 5,000 ms on a locked file. item holds the decoded payload as a BLOB, and indexes
     * on (receiver, state) and (sender, state) are created.
     */
    private void openDatabase()throws SQLException,IOException,ClassNotFoundException{Files.createDirectories(getDataFolder().toPath());Class.forName("org.sqlite.JDBC");File file=new File(getDataFolder(),"parcels.db");database=DriverManager.getConnection("jdbc:sqlite:"+file.getAbsolutePath());try(Statement s=database.createStatement()){s.execute("PRAGMA journal_mode=WAL");s.execute("PRAGMA synchronous=FULL");s.execute("PRAGMA foreign_keys=ON");s.execute("PRAGMA busy_timeout=5000");s.execute("""
            CREATE TABLE IF NOT EXISTS parcels (
                id TEXT PRIMARY KEY,
                sender TEXT NOT NULL, receiver TEXT NOT NULL,
                sender_name TEXT NOT NULL, receiver_name TEXT NOT NULL,
                world_name TEXT NOT NULL, world_uuid TEXT,
                x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL,
                code TEXT NOT NULL, item BLOB NOT NULL,
                state TEXT NOT NULL, created INTEGER NOT NULL, delivered INTEGER NOT NULL,
                failures INTEGER NOT NULL, locked_until INTEGER NOT NULL,
                placement_token TEXT
            )
            """);s.execute("CREATE INDEX IF NOT EXISTS parcels_receiver_state ON parcels(receiver, state)");s.execute("CREATE INDEX IF NOT EXISTS parcels_sender_state ON parcels(sender, state)");}}
    /**
     * Loads every row into the map, turning the BLOB back into Base64 and the state text into the
     * enum; a bad UUID or unknown state throws and aborts enabling.
     */
    private void loadParcels()throws SQLException{try(Statement s=database.createStatement();ResultSet r=s.executeQuery("SELECT * FROM parcels")){while(r.next()){Parcel p=new Parcel();p.id=r.getString("id");p.sender=UUID.fromString(r.getString("sender"));p.receiver=UUID.fromString(r.getString("receiver"));p.senderName=r.getString("sender_name");p.receiverName=r.getString("receiver_name");p.worldName=r.getString("world_name");String worldUuid=r.getString("world_uuid");p.worldUuid=worldUuid==null?null:UUID.fromString(worldUuid);p.x=r.getInt("x");p.y=r.getInt("y");p.z=r.getInt("z");p.code=r.getString("code");p.itemData=Base64.getEncoder().encodeToString(r.getBytes("item"));p.state=State.valueOf(r.getString("state"));p.created=r.getLong("created");p.delivered=r.getLong("delivered");p.failures=r.getInt("failures");p.lockedUntil=r.getLong("locked_until");p.placementToken=r.getString("placement_token");parcels.put(p.id,p);}}}

    /**
     * Reads parcels.yml into the map, filling a missing world UUID from a loaded world of the same
     * name. Each entry needs an item, a four-digit code and decodable Base64, and any failing
     * entry aborts the whole migration. A non-empty file without a parcels root is rejected, while
     * an empty file imports nothing.
     */
    private void loadLegacyParcels()throws IOException{YamlConfiguration y=YamlConfiguration.loadConfiguration(parcelsFile);var s=y.getConfigurationSection("parcels");if(s==null){if(parcelsFile.length()>0&&!y.contains("parcels"))throw new IOException("Legacy file missing parcels root");return;}for(String id:s.getKeys(false)){String root="parcels."+id+".";try{Parcel p=new Parcel();p.id=id;p.sender=UUID.fromString(y.getString(root+"sender",""));p.receiver=UUID.fromString(y.getString(root+"receiver",""));p.senderName=y.getString(root+"sender-name","unknown");p.receiverName=y.getString(root+"receiver-name","unknown");p.worldName=y.getString(root+"world","world");String w=y.getString(root+"world-uuid");p.worldUuid=w==null?null:UUID.fromString(w);p.placementToken=y.getString(root+"placement-token");if(p.worldUuid==null){World resolved=Bukkit.getWorld(p.worldName);if(resolved!=null)p.worldUuid=resolved.getUID();else getLogger().warning("Legacy parcel "+p.id+" world is unresolved: "+p.worldName);}p.x=y.getInt(root+"x");p.y=y.getInt(root+"y");p.z=y.getInt(root+"z");p.code=y.getString(root+"code","");p.itemData=y.getString(root+"item","");p.state=State.valueOf(y.getString(root+"state","PENDING"));p.created=y.getLong(root+"created");p.delivered=y.getLong(root+"delivered");p.failures=y.getInt(root+"failures");p.lockedUntil=y.getLong(root+"locked-until");if(p.itemData.isEmpty()||!p.code.matches("\\d{4}"))throw new IOException("Invalid item/code");Base64.getDecoder().decode(p.itemData);parcels.put(p.id,p);}catch(Exception e){throw new IOException("Cannot safely migrate legacy parcel "+id,e);}}}

    /**
     * Marks a write in flight, copies every parcel on the server thread and hands the copies to
     * the single worker. The result returns to the server thread, where mutationBusy is cleared
     * before either callback runs, so a callback may start the next write. Calling it while busy
     * throws IllegalStateException, so callers test mutationBusy first.
     */
    private void persistAsync(Runnable committed,Runnable failed){if(mutationBusy)throw new IllegalStateException("Concurrent SendAnywhere state mutation");mutationBusy=true;List<Parcel>snapshot=parcels.values().stream().map(Parcel::copy).toList();dbWriter.execute(()->{boolean ok=persistSnapshot(snapshot);try{Bukkit.getScheduler().runTask(this,()->{mutationBusy=false;if(ok)committed.run();else failed.run();});}catch(Exception e){getLogger().warning("SQLite finished while plugin was disabling: "+e);}});}
    /**
     * Upserts every parcel in one transaction, so a write stores the whole snapshot or rolls it
     * all back; rows are only inserted or updated here, never deleted. The Base64 payload is
     * decoded into the BLOB column, auto-commit is restored in every case, and it returns false
     * without a connection or on any exception.
     */
    private boolean persistSnapshot(List<Parcel>snapshot){if(database==null)return false;String sql="""
            INSERT INTO parcels(id,sender,receiver,sender_name,receiver_name,world_name,world_uuid,
                    x,y,z,code,item,state,created,delivered,failures,locked_until,placement_token)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            ON CONFLICT(id) DO UPDATE SET
                sender=excluded.sender, receiver=excluded.receiver,
                sender_name=excluded.sender_name, receiver_name=excluded.receiver_name,
                world_name=excluded.world_name, world_uuid=excluded.world_uuid,
                x=excluded.x, y=excluded.y, z=excluded.z, code=excluded.code,
                item=excluded.item, state=excluded.state,
                created=excluded.created, delivered=excluded.delivered,
                failures=excluded.failures, locked_until=excluded.locked_until,
                placement_token=excluded.placement_token
            """;try{database.setAutoCommit(false);try(PreparedStatement st=database.prepareStatement(sql)){for(Parcel p:snapshot){st.setString(1,p.id);st.setString(2,p.sender.toString());st.setString(3,p.receiver.toString());st.setString(4,p.senderName);st.setString(5,p.receiverName);st.setString(6,p.worldName);st.setString(7,p.worldUuid==null?null:p.worldUuid.toString());st.setInt(8,p.x);st.setInt(9,p.y);st.setInt(10,p.z);st.setString(11,p.code);st.setBytes(12,Base64.getDecoder().decode(p.itemData));st.setString(13,p.state.name());st.setLong(14,p.created);st.setLong(15,p.delivered);st.setInt(16,p.failures);st.setLong(17,p.lockedUntil);st.setString(18,p.placementToken);st.addBatch();}st.executeBatch();}database.commit();return true;}catch(Exception e){getLogger().severe("COULD NOT SAVE parcels.db: "+e);try{database.rollback();}catch(SQLException ignored){}return false;}finally{try{database.setAutoCommit(true);}catch(SQLException ignored){}}}

    /**
     * Completes subcommands, parcel ids of the player's own parcels, online player names and
     * dimension names.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return List.of("send", "help", "inbox", "parcels", "returns", "accept", "decline", "cancel", "reclaim", "code", "msg", "audit", "recover").stream().filter(a -> a.startsWith(args[0].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        // Offers ids where the player is sender or receiver, matched case-sensitively on the typed
        // prefix; ids are lowercase.
        if (args.length == 2 && (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("decline") || args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("reclaim") || args[0].equalsIgnoreCase("code")) && sender instanceof Player player) return parcels.values().stream().filter(p -> p.sender.equals(player.getUniqueId()) || p.receiver.equals(player.getUniqueId())).map(p -> p.id).filter(id -> id.startsWith(args[1])).limit(20).toList();
        // For send, args[2] is the receiver because args[1] is the slot.
        if (args.length == 3 && args[0].equalsIgnoreCase("send")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).limit(40).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("receiver")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).limit(40).toList();
        // The dimension is the fourth argument of send, after slot and receiver.
        if (args.length == 4 && args[0].equalsIgnoreCase("send")) return List.of("overworld", "nether", "end").stream().filter(a -> a.startsWith(args[3].toLowerCase(Locale.ROOT))).toList();
        return List.of();
    }
}
