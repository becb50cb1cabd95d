// Stand-in for a Bukkit/Paper server (stubs/): the org.bukkit.Server the plugin runs in, plus the
// harness that JUnit tests and the console (stubserver.Console) drive it through.
//
// Threads: the thread that constructs the server is its main thread (test mode: the test ticks it
// with tick / tickUntil). start() moves the main thread to a background thread that ticks 20 times
// a second (console mode). Harness methods that touch the game run on the main thread: from any
// other thread they are queued to it and waited for.
package stubserver;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.Hologram;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StubServer implements Server {
    public static final String CONSOLE_NAME = "CONSOLE";

    public final File workDir;
    public final StubWorld world = new StubWorld("world");
    /** PlaceholderExpansion.register() registry, by lower-case identifier. */
    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    /** Players' wallets, shared by the Vault, VaultUnlocked and ExcellentEconomy stand-ins. */
    public final WalletBook wallets = new WalletBook();

    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubServices services = new StubServices();
    private final Map<String, StubPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>()); // by lower-case name
    private final Map<UUID, StubPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Logger logger = logger("Server");
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return CONSOLE_NAME; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public void sendMessage(String message) { deliver(CONSOLE_NAME, message); }
    };
    private volatile Thread mainThread = Thread.currentThread();
    private volatile Thread ticker;
    private volatile boolean running;
    private long currentTick;

    public StubServer(File workDir) {
        this.workDir = workDir.getAbsoluteFile();
        Bukkit.setServer(this);
        loadState();
    }

    // ---------------------------------------------------------------- saved world (as a server keeps its world and player data)

    private File stateFile() { return new File(workDir, "stub-world.yml"); }

    /** Blocks, and each known player's name, location and inventory (type, amount, name, lore). */
    private void loadState() {
        if (!stateFile().exists()) return;
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile());
        for (String b : state.getStringList("blocks")) {
            String[] w = b.split(" ");
            world.blocks.put(List.of(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])), Material.valueOf(w[3]));
        }
        ConfigurationSection players = state.getConfigurationSection("players");
        for (String id : players == null ? Set.<String>of() : players.getKeys(false)) {
            ConfigurationSection p = players.getConfigurationSection(id);
            StubPlayer player = new StubPlayer(this, p.getString("name"), UUID.fromString(id), null);
            player.online = false;
            player.teleport(new Location(world, p.getDouble("x"), p.getDouble("y"), p.getDouble("z")));
            for (Object o : p.getList("items")) {
                Map<?, ?> m = (Map<?, ?>) o;
                ItemStack item = new ItemStack(Material.valueOf((String) m.get("type")), (Integer) m.get("amount"));
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName((String) m.get("name"));
                meta.setLore(((List<?>) m.get("lore")).stream().map(String::valueOf).toList());
                item.setItemMeta(meta);
                player.inventory.setItem((Integer) m.get("slot"), item);
            }
            known.put(player.getUniqueId(), player);
        }
    }

    private void saveState() {
        YamlConfiguration state = new YamlConfiguration();
        List<String> blocks = new ArrayList<>();
        world.blocks.forEach((k, v) -> blocks.add(k.get(0) + " " + k.get(1) + " " + k.get(2) + " " + v));
        state.set("blocks", blocks);
        for (StubPlayer p : known.values()) {
            String path = "players." + p.getUniqueId();
            state.set(path + ".name", p.getName());
            state.set(path + ".x", p.getLocation().getX());
            state.set(path + ".y", p.getLocation().getY());
            state.set(path + ".z", p.getLocation().getZ());
            List<Map<String, Object>> items = new ArrayList<>();
            for (int i = 0; i < p.inventory.getSize(); i++) {
                ItemStack item = p.inventory.getItem(i);
                if (item == null) continue;
                ItemMeta meta = item.getItemMeta();
                // Only slot, type, amount, display name and lore are written, and the location as
                // bare coordinates, so item flags, other meta, the world and the facing are lost
                // on reload, where a real server's player data keeps them.
                items.add(Map.of("slot", i, "type", item.getType().name(), "amount", item.getAmount(),
                        "name", meta.getDisplayName(), "lore", meta.hasLore() ? meta.getLore() : List.of()));
            }
            state.set(path + ".items", items);
        }
        try { state.save(stateFile()); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + stateFile(), e); }
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override public String getName() { return "StubServer"; }
    /**
     * A fixed string whatever is running, where a real server reports its own build.
     */
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public Player getPlayer(UUID id) { StubPlayer p = known.get(id); return p != null && p.online ? p : null; }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        StubPlayer known = this.known.get(id);
        // A known player comes back as the StubPlayer itself even while offline, so it is a Player
        // whose isOnline() is false; a real server hands out a separate OfflinePlayer object once
        // the player has left.
        if (known != null) return known;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return null; }
            @Override public boolean isOnline() { return false; }
        };
    }

    @Override public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, so later joins and quits do not show in it; Bukkit returns a live,
        // unmodifiable view instead.
        synchronized (online) { return List.copyOf(online.values()); }
    }

    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StubInventory(holder, size, title);
    }

    // ---------------------------------------------------------------- threads and ticks

    /** Console mode: a background "Server thread" becomes the main thread and ticks 20 times a second. */
    public void start() {
        running = true;
        ticker = new Thread(() -> {
            mainThread = Thread.currentThread();
            while (running) {
                long start = System.nanoTime();
                tick(1);
                long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
                if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException e) { return; }
            }
        }, "Server thread");
        ticker.start();
    }

    /** Runs n ticks now: due scheduler tasks, then work queued from other threads. Main thread only. */
    public void tick(int n) {
        if (!isPrimaryThread()) throw new IllegalStateException("tick() must run on the main thread");
        for (int i = 0; i < n; i++) {
            scheduler.tick(++currentTick);
            for (Runnable r; (r = queue.poll()) != null; ) r.run();
        }
    }

    /** Ticks (a few ms apart) until the condition holds; false on timeout. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            tick(1);
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try { Thread.sleep(3); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }

    /** Runs the action on the main thread (now when already on it) and returns its result. */
    public <T> T call(Callable<T> action) {
        try {
            if (isPrimaryThread()) return action.call();
            FutureTask<T> task = new FutureTask<>(action);
            queue.add(task);
            return task.get();
        } catch (ExecutionException e) {
            throw rethrow(e.getCause());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }
    private static RuntimeException rethrow(Throwable e) {
        if (e instanceof RuntimeException r) return r;
        if (e instanceof Error err) throw err;
        return new IllegalStateException(e);
    }

    // ---------------------------------------------------------------- plugins

    /** Loads a plugin from a jar or classes folder with a plugin.yml (as from the plugins folder) and enables it. */
    public Plugin load(File jarOrClassesDir) {
        return call(() -> {
            File source = jarOrClassesDir.getAbsoluteFile();
            PluginDescriptionFile description;
            if (source.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(source, "plugin.yml"))) { description = new PluginDescriptionFile(in); }
            } else {
                try (JarFile jar = new JarFile(source)) {
                    ZipEntry entry = jar.getEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException(source + " has no plugin.yml");
                    try (InputStream in = jar.getInputStream(entry)) { description = new PluginDescriptionFile(in); }
                }
            }
            // Parent-first: classes already on the server's class path (tests) are the same Class objects.
            URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, StubServer.class.getClassLoader());
            loaders.add(loader);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            return register(plugin, description, source, loader);
        });
    }

    /** A built-in (stand-in) plugin: initialised and enabled now. */
    public Plugin addPlugin(JavaPlugin instance, String name, String version) {
        return call(() -> register(instance, new PluginDescriptionFile(name, version, instance.getClass().getName()), null, null));
    }

    /** A plain enabled plugin, e.g. an API caller in tests. */
    public Plugin addPlugin(String name) { return addPlugin(new JavaPlugin() {}, name, "1.0"); }

    /** The built-in stand-in plugins the console server starts with (enabled before the loaded plugin). */
    public void addBuiltins() {
        addPlugin(new StandInPlugins.Vault(), "Vault", "1.0");
        addPlugin(new StandInPlugins.VaultUnlocked(), "VaultUnlocked", "1.0");
        addPlugin(new StandInPlugins.ExcellentEconomy(), "ExcellentEconomy", "1.0");
        addPlugin(new StandInPlugins.PlaceholderAPI(), "PlaceholderAPI", "1.0");
        addPlugin(new StandInPlugins.Citizens(), "Citizens", "1.0");
        addPlugin(new StandInPlugins.DecentHolograms(), "DecentHolograms", "1.0");
    }

    private JavaPlugin register(JavaPlugin plugin, PluginDescriptionFile description, File source, URLClassLoader loader) {
        plugin.init(this, description, new File(workDir, "plugins" + File.separator + description.getName()), source, loader, logger(description.getName()));
        pluginManager.add(plugin);
        // The plugin is enabled as soon as it is registered, so nothing orders plugins by the
        // depend and softdepend entries of plugin.yml as Bukkit does; anything it needs must be
        // added before it, as Console does with addBuiltins.
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Disables every plugin (last loaded first), drops the players and resets Bukkit's server. */
    public void shutdown() {
        call(() -> {
            List<JavaPlugin> all = pluginManager.list();
            Collections.reverse(all);
            for (JavaPlugin p : all) pluginManager.disablePlugin(p);
            synchronized (online) { for (StubPlayer p : online.values()) p.online = false; online.clear(); }
            saveState();
            return null;
        });
        running = false;
        if (ticker != null && ticker != Thread.currentThread()) try { ticker.join(5000); } catch (InterruptedException ignored) {}
        for (URLClassLoader loader : loaders) try { loader.close(); } catch (IOException ignored) {}
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---------------------------------------------------------------- players and commands

    public CommandSender console() { return console; }

    /** The online player with this name (any case), or null. */
    public StubPlayer player(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    private StubPlayer online(String name) {
        StubPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** UUID derived from the name, as an offline-mode server does. */
    public static UUID uuidFor(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public StubPlayer join(String name) {
        return call(() -> {
            if (player(name) != null) throw new IllegalStateException(name + " is already online");
            // Every player gets the offline-mode id derived from the name; there is no account
            // lookup as on an online-mode server.
            UUID id = uuidFor(name);
            StubPlayer player = new StubPlayer(this, name, id, known.get(id));
            known.put(id, player);
            online.put(name.toLowerCase(Locale.ROOT), player);
            // Only PlayerJoinEvent is fired: the pre-login and login events a real server fires
            // before it do not happen, so a listener on those cannot refuse the join.
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /** Closes the open menu (close event), fires PlayerQuitEvent, then the player is offline. */
    public void quit(String name) {
        call(() -> {
            StubPlayer player = online(name);
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(name.toLowerCase(Locale.ROOT));
            player.online = false;
            return null;
        });
    }

    private Command command(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        for (JavaPlugin p : pluginManager.list()) {
            if (colon >= 0 && !p.getName().equalsIgnoreCase(key.substring(0, colon))) continue;
            Command c = p.getCommand(key.substring(colon + 1));
            if (c != null) return c;
        }
        return null;
    }

    /** Runs a command line (with or without '/') as the sender; false for an unknown command. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Called from another thread, the command is run on the main thread while the caller
        // waits, whereas Bukkit's dispatchCommand rejects a call made off the main thread.
        return call(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] words = line.split(" ");
            String label = words[0].toLowerCase(Locale.ROOT);
            Command command = command(label);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
                sender.sendMessage(ChatColor.COLOR_CHAR + "cAn internal error occurred while attempting to perform this command");
            }
            return true;
        });
    }

    /** Completions for the last word of a partial command line (with or without '/'). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return call(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] words = line.split(" ", -1);
            if (words.length == 1) {
                List<String> names = new ArrayList<>();
                // Only the names listed under commands in each plugin.yml are offered for the
                // first word, without the aliases or plugin:command forms a real server also
                // completes.
                for (JavaPlugin p : pluginManager.list())
                    for (String c : p.getDescription().getCommands()) if (c.startsWith(words[0].toLowerCase(Locale.ROOT))) names.add(c);
                return names;
            }
            Command command = command(words[0]);
            if (command == null) return List.<String>of();
            try {
                return command.tabComplete(sender, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
                return List.<String>of();
            }
        });
    }

    // ---------------------------------------------------------------- menus, items and blocks

    /** The open menu as the console's menu line prints it: title line, then each filled slot. */
    public List<String> menu(String playerName) {
        return call(() -> {
            Inventory top = online(playerName).openTop();
            if (top == null) return List.of(playerName + " has no menu open");
            List<String> lines = new ArrayList<>();
            String title = top instanceof StubInventory s ? s.title : "?";
            lines.add("Menu \"" + ChatColor.stripColor(title) + "\" (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) lines.add(describe(i, top.getItem(i), ""));
            return lines;
        });
    }

    /** The player's inventory: each filled slot, the main-hand slot marked. */
    public List<String> inventory(String playerName) {
        return call(() -> {
            StubPlayer p = online(playerName);
            List<String> lines = new ArrayList<>();
            lines.add("Inventory of " + p.getName());
            for (int i = 0; i < p.inventory.getSize(); i++) {
                ItemStack item = p.inventory.getItem(i);
                if (item != null) lines.add(describe(i, item, i == p.inventory.heldSlot ? " (main hand)" : ""));
            }
            return lines;
        });
    }

    /** "  12 PAPER x2 "Name" | lore 1 | lore 2", colours stripped. */
    public static String describe(int slot, ItemStack item, String suffix) {
        StringBuilder b = new StringBuilder(String.format("%4d %s", slot, item.getType()));
        if (item.getAmount() != 1) b.append(" x").append(item.getAmount());
        b.append(suffix);
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String line : meta.getLore()) b.append(" | ").append(ChatColor.stripColor(line));
        return b.toString();
    }

    /** Fires an InventoryClickEvent on the player's open view (raw slot) and returns it. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        return call(() -> {
            InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, type);
            pluginManager.callEvent(event);
            return event;
        });
    }

    /** Swaps an inventory slot with the main-hand slot. */
    public void hold(Player player, int slot) {
        call(() -> {
            StubPlayerInventory inv = (StubPlayerInventory) player.getInventory();
            ItemStack from = inv.getItem(slot), hand = inv.getItem(inv.heldSlot);
            inv.setItem(inv.heldSlot, from);
            inv.setItem(slot, hand);
            return null;
        });
    }

    public Block block(int x, int y, int z, Material type) {
        return call(() -> {
            Block block = world.getBlockAt(x, y, z);
            block.setType(type);
            return block;
        });
    }

    /**
     * Moves the player without a PlayerTeleportEvent, which a real server fires for a teleport,
     * and without passing through the main thread.
     */
    public void tp(Player player, double x, double y, double z) { ((StubPlayer) player).teleport(new Location(world, x, y, z)); }

    /** Right-clicks the block with the main hand (PlayerInteractEvent, HAND) and returns the event. */
    public PlayerInteractEvent use(Player player, int x, int y, int z) {
        return call(() -> {
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(x, y, z), EquipmentSlot.HAND);
            pluginManager.callEvent(event);
            return event;
        });
    }

    // ---------------------------------------------------------------- output: messages and log

    /** Prints "[receiver] text" (colours stripped) and keeps it for messages(receiver). */
    public void deliver(String receiver, String text) {
        String plain = ChatColor.stripColor(String.valueOf(text));
        synchronized (messages) { messages.computeIfAbsent(receiver, k -> new ArrayList<>()).add(plain); }
        for (String line : plain.split("\n", -1)) print("[" + receiver + "] " + line);
    }

    /** What the receiver (player name or CONSOLE) got so far, colours stripped, in order. */
    public List<String> messages(String receiverName) {
        synchronized (messages) { return new ArrayList<>(messages.getOrDefault(receiverName, List.of())); }
    }

    /** Every log line so far: "[<plugin or Server>] <LEVEL> message[: exception]". */
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

    public void print(String line) { synchronized (System.out) { System.out.println(line); System.out.flush(); } }

    /** A logger printing "[name] LEVEL message" (exceptions with their stack trace) and keeping the lines. */
    private Logger logger(String name) {
        Logger result = new Logger(name, null) {};
        result.setUseParentHandlers(false);
        result.setLevel(Level.INFO);
        result.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();
            @Override public void publish(LogRecord record) {
                String line = "[" + name + "] " + record.getLevel() + " " + formatter.formatMessage(record);
                Throwable thrown = record.getThrown();
                log.add(thrown == null ? line : line + ": " + thrown);
                if (thrown == null) { print(line); return; }
                StringWriter trace = new StringWriter();
                thrown.printStackTrace(new PrintWriter(trace));
                print(line + "\n" + trace.toString().stripTrailing());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return result;
    }

    // ---------------------------------------------------------------- console lines

    /**
     * Runs one console line on the main thread (the Console handles blank and "#" lines, "wait" and
     * "stop" itself): join/quit, "<player|console> /command", tab, menu, click, close, block, tp, use,
     * inv, hold, wallet, papi, npcs, npc, holograms.
     */
    public void line(String input) {
        call(() -> {
            String[] w = input.trim().split("\\s+");
            String word = w[0].toLowerCase(Locale.ROOT);
            int rest = input.indexOf('/');
            if (w.length > 1 && w[1].startsWith("/")) {
                dispatch(word.equals("console") ? console : online(w[0]), input.substring(rest + 1));
                return null;
            }
            switch (word) {
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "tab" -> print("Completions: " + tabComplete(w[1].equalsIgnoreCase("console") ? console : online(w[1]), input.substring(rest + 1)));
                case "menu" -> menu(w[1]).forEach(this::print);
                case "inv" -> inventory(w[1]).forEach(this::print);
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]), w.length < 4 ? ClickType.LEFT : switch (w[3].toLowerCase(Locale.ROOT)) {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> throw new IllegalArgumentException("click <player> <slot> [right|shift]");
                });
                case "close" -> online(w[1]).closeInventory();
                case "hold" -> hold(online(w[1]), Integer.parseInt(w[2]));
                case "block" -> block(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
                case "tp" -> tp(online(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "use" -> use(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                case "wallet" -> {
                    UUID id = uuidFor(w[1]);
                    if (w.length > 2) wallets.set(id, new BigDecimal(w[2]));
                    print("Wallet of " + w[1] + ": " + wallets.balance(id).toPlainString());
                }
                case "papi" -> print(StandInPlugins.PlaceholderAPI.replace(this, getOfflinePlayer(uuidFor(w[1])), String.join(" ", Arrays.copyOfRange(w, 2, w.length))));
                case "npcs" -> {
                    NPCRegistry registry = CitizensAPI.getNPCRegistry();
                    if (registry == null) print("Citizens is not enabled");
                    else if (registry.all().isEmpty()) print("No NPCs");
                    else for (NPC npc : registry.all()) {
                        Location at = npc.getStoredLocation();
                        print("NPC " + npc.getId() + " \"" + ChatColor.stripColor(npc.getName()) + "\" " + npc.getUniqueId()
                                + (at == null ? " not spawned" : String.format(Locale.ROOT, " at %s %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ())));
                    }
                }
                case "npc" -> {
                    NPCRegistry registry = CitizensAPI.getNPCRegistry();
                    NPC npc = registry == null ? null : registry.getById(Integer.parseInt(w[2]));
                    if (npc == null) { print("No NPC " + w[2]); return null; }
                    NPCRightClickEvent event = new NPCRightClickEvent(npc, online(w[1]));
                    pluginManager.callEvent(event);
                    print(w[1] + " right-clicked NPC " + npc.getId() + (event.isCancelled() ? " (event cancelled by a listener)" : ""));
                }
                case "holograms" -> {
                    if (Hologram.getCachedHologramNames().isEmpty()) print("No holograms");
                    for (String name : Hologram.getCachedHologramNames()) {
                        Hologram h = DHAPI.getHologram(name);
                        Location at = h.getLocation();
                        print(String.format(Locale.ROOT, "Hologram %s at %s %.1f %.1f %.1f: %s", name, at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), String.join(" | ", h.getLines())));
                    }
                }
                default -> print("Unknown console line: " + input);
            }
            return null;
        });
    }
}
