/*
 * Opens bank menus after permission checks, binds Citizens NPCs to those menus, and manages
 * DecentHolograms holograms, reaching both plugins only by reflection. Settings come from
 * presentation.yml with the bundled copy as defaults, and the NPC-to-menu bindings are loaded from
 * storage and swapped in as a whole map. start registers listeners and a timer that keeps retrying
 * the Citizens hook and the startup hologram repair; stop undoes this and clears per-player and
 * pending state. A right-click on a bound NPC is looked up in bindings, then clicked checks range
 * and cooldown and defers open by one tick. The bind and unbind commands write to storage, then
 * reload bindings, then report on the main thread, while pending blocks overlapping requests for
 * the same NPC.
 */
package com.jallavik.parabanking.presentation;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.storage.PresentationStorage;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class BankPresentation implements Listener {
    private final ParaBankingPlugin plugin;
    private final PresentationStorage storage;
    /**
     * Never mutated in place: reloadBindings assigns a fresh unmodifiable copy, and volatile
     * publishes the new reference to readers on any thread.
     */
    private volatile Map<UUID, String> bindings = Collections.emptyMap();
    /**
     * NPC UUIDs whose bind or unbind write is still in flight; add returning false rejects a
     * second request for the same NPC until the completion callback removes the UUID.
     */
    private final Set<UUID> pending = new HashSet<>();
    /**
     * Epoch milliseconds of each player's last accepted NPC click, read by the cooldown in clicked
     * and cleared on quit and on stop.
     */
    private final Map<UUID, Long> clicks = new HashMap<>();
    // Handle under which the reflectively registered Citizens click executor is registered and unregistered.
    private final Listener npcListener = new Listener() {};
    /**
     * Plugin instances last hooked for clicks and last repaired for holograms; identity comparison
     * lets the timer skip repeated work and still redo it when a plugin is re-enabled as a new
     * instance.
     */
    private Plugin hooked, repairedProvider;
    private BukkitTask retry;
    private YamlConfiguration settings;

    public BankPresentation(ParaBankingPlugin plugin) {
        this.plugin = plugin;
        this.storage = new PresentationStorage(plugin.storage());
        // Settings are loaded here so that clicked and command can read them even before start
        // runs.
        reload();
    }

    /**
     * Copies the bundled file if it is missing and attaches the bundled copy as defaults so absent
     * keys fall back to it; settings is assigned only after both loads, so an IOException leaves
     * the previous settings in place.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "presentation.yml");
        if (!file.exists()) plugin.saveResource("presentation.yml", false);
        YamlConfiguration candidate = YamlConfiguration.loadConfiguration(file);
        try (InputStream input = plugin.getResource("presentation.yml")) {
            if (input != null) candidate.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8)));
        } catch (IOException e) { throw new IllegalStateException(e); }
        settings = candidate;
    }

    /**
     * The returned future completes only after the new map is assigned, which lets callers chain
     * on it before reporting success.
     */
    public CompletableFuture<Void> reloadBindings() {
        return storage.bindings().thenAccept(map ->
                bindings = Collections.unmodifiableMap(new HashMap<UUID, String>(map)));
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        hook();
        repairStartup();
        // Retries every 100 ticks after a 100 tick delay, so Citizens or DecentHolograms enabled
        // later still get hooked; both calls return early once their work is done.
        retry = Bukkit.getScheduler().runTaskTimer(plugin, () -> { hook(); repairStartup(); }, 100L, 100L);
    }

    public void stop() {
        if (retry != null) retry.cancel();
        // Removes the reflectively registered click executor; hooked is reset so a later start
        // registers it again.
        HandlerList.unregisterAll(npcListener);
        hooked = null;
        repairedProvider = null;
        clicks.clear();
        pending.clear();
    }

    /**
     * Keeps the cooldown map from growing with players who have left.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { clicks.remove(e.getPlayer().getUniqueId()); }

    /**
     * Each admin- name opens the admin variant of the same GUI in open.
     */
    public List<String> menuNames() {
        return Data.list(new String[]{"dashboard", "cards", "credit", "loans", "business", "payments",
                "admin-accounts", "admin-credit", "admin-loans", "admin-business", "admin-payments"});
    }

    /**
     * Lower-cases the route and throws the menu-usage key for unknown names, e.g. "Cards" yields
     * "cards" while "shop" throws.
     */
    public String menu(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (!menuNames().contains(n)) throw new IllegalArgumentException("menu-usage");
        return n;
    }

    public void open(Player player, String route) {
        String name = menu(route);
        // Validation runs first, so an unknown route still throws even when the plugin is not
        // ready or the player is offline.
        if (!plugin.ready() || !player.isOnline()) return;
        boolean admin = name.startsWith("admin-");
        // Derives the permission suffix from the menu name; "payments" reaches the last branch,
        // and for admin menus the next line overrides it, e.g. "admin-credit" first yields
        // "credit.view" and then becomes "admin.credit".
        String permission = name.equals("dashboard") ? "gui" : name.equals("cards") ? "cards"
                : name.endsWith("credit") ? "credit.view" : name.endsWith("loans") ? "loans.view"
                : name.endsWith("business") ? "business.view" : "payments";
        if (admin) permission = name.equals("admin-accounts") ? "admin.accounts" : "admin." + name.substring(6);
        // For "admin-loans" the player needs parabanking.use, parabanking.gui,
        // parabanking.admin.loans and parabanking.admin; the plain loans and business menus
        // additionally need parabanking.loans or parabanking.business.
        if (!player.hasPermission("parabanking.use") || !player.hasPermission("parabanking.gui")
                || !player.hasPermission("parabanking." + permission)
                || admin && !player.hasPermission("parabanking.admin")
                || !admin && name.equals("loans") && !player.hasPermission("parabanking.loans")
                || !admin && name.equals("business") && !player.hasPermission("parabanking.business")) {
            plugin.messages().send(player, "no-permission"); return;
        }
        switch (name) {
            case "dashboard" -> plugin.gui().dashboard(player);
            case "cards" -> plugin.managementGui().cards(player);
            case "credit", "admin-credit" -> plugin.credit().gui().list(player, admin, 0);
            case "loans", "admin-loans" -> plugin.loanGui().list(player, admin, 0);
            case "business", "admin-business" -> plugin.businessGui().list(player, admin, 0);
            case "payments", "admin-payments" -> plugin.automationGui().open(player, admin, 0);
            case "admin-accounts" -> plugin.managementGui().accounts(player, "", 0);
            // Every name accepted by menu has a case above, so this branch only guards against the
            // two lists diverging.
            default -> throw new IllegalArgumentException("menu-usage");
        }
    }

    /**
     * Throws the presentation-provider key when the plugin is missing or disabled, which command
     * reports to the sender.
     */
    private Plugin provider(String name) {
        Plugin found = Bukkit.getPluginManager().getPlugin(name);
        if (found == null || !found.isEnabled()) throw new IllegalArgumentException("presentation-provider");
        return found;
    }

    /**
     * Resolving through the owning plugin's class loader keeps the Citizens and DecentHolograms
     * types reflective, so this class loads even when they are absent.
     */
    private Class<?> type(Plugin owner, String name) throws ClassNotFoundException {
        return Class.forName(name, true, owner.getClass().getClassLoader());
    }

    private Object registry(Plugin owner) throws ReflectiveOperationException {
        return type(owner, "net.citizensnpcs.api.CitizensAPI").getMethod("getNPCRegistry").invoke(null);
    }

    /**
     * The method is looked up on the NPCRegistry interface rather than the registry's runtime
     * class; a null registry is reported as a provider error.
     */
    private Object registryCall(Plugin owner, Object registry, String name, Class<?>[] types,
                                Object... args) throws ReflectiveOperationException {
        if (registry == null) throw new IllegalArgumentException("presentation-provider");
        return type(owner, "net.citizensnpcs.api.npc.NPCRegistry")
                .getMethod(name, types).invoke(registry, args);
    }

    private Object npcCall(Plugin owner, Object npc, String name, Class<?>[] types,
                           Object... args) throws ReflectiveOperationException {
        return type(owner, "net.citizensnpcs.api.npc.NPC").getMethod(name, types).invoke(npc, args);
    }

    /**
     * Unregisters when Citizens is missing or disabled, does nothing when the same instance is
     * already hooked, and otherwise registers the click executor. Reflective failures are
     * swallowed so the timer tries again.
     */
    private void hook() {
        Plugin citizens = Bukkit.getPluginManager().getPlugin("Citizens");
        if (citizens == null || !citizens.isEnabled()) {
            if (hooked != null) {
                HandlerList.unregisterAll(npcListener);
                hooked = null;
            }
            return;
        }
        if (citizens == hooked) return;
        try {
            // A null registry means Citizens is not ready yet; hooked stays unset, so the next
            // timer run retries.
            if (registry(citizens) == null) return;
            Class<? extends Event> event = type(citizens,
                    "net.citizensnpcs.api.event.NPCRightClickEvent").asSubclass(Event.class);
            // Clears any executor left from an earlier Citizens instance so that only one stays
            // registered.
            HandlerList.unregisterAll(npcListener);
            // HIGH priority with ignoreCancelled true, so a click that another handler already
            // cancelled never reaches the menu logic.
            Bukkit.getPluginManager().registerEvent(event, npcListener, EventPriority.HIGH,
                    (listener, raw) -> {
                        try {
                            Object npc = raw.getClass().getMethod("getNPC").invoke(raw);
                            UUID uuid = (UUID) npcCall(citizens, npc, "getUniqueId", new Class[0]);
                            String route = bindings.get(uuid);
                            // Clicks on unbound NPCs are left alone and not cancelled.
                            if (route == null) return;
                            Player player = (Player) raw.getClass().getMethod("getClicker").invoke(raw);
                            // A bound NPC's click is cancelled before the checks in clicked, even
                            // when range or cooldown later stops the menu from opening.
                            if (raw instanceof Cancellable) ((Cancellable) raw).setCancelled(true);
                            clicked(player, uuid, (Entity) npcCall(citizens, npc, "getEntity", new Class[0]), route);
                        } catch (ReflectiveOperationException | LinkageError ex) {
                            plugin.getLogger().warning("Citizens menu event unavailable: " + ex.getClass().getSimpleName());
                        }
                    }, plugin, true);
            hooked = citizens;
            plugin.getLogger().info("Citizens bank NPC menu listener ready.");
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }

    /**
     * Public entry for NPC clicks: checks settings, readiness, permission, the binding, entity
     * validity and same world, then range and cooldown, and finally opens on the next tick after
     * re-checking.
     */
    public void clicked(Player player, UUID uuid, Entity entity, String route) {
        if (!settings.getBoolean("npcs.enabled", true) || !plugin.ready() || !player.isOnline()
                || !player.hasPermission("parabanking.npc") || !route.equals(bindings.get(uuid))
                || entity == null || !entity.isValid()
                || !entity.getWorld().getUID().equals(player.getWorld().getUID())) return;
        // Range is clamped to 1..6 blocks with a default of 4 and compared squared, so range 4
        // allows a distanceSquared of up to 16.
        double range = Math.max(1, Math.min(6, settings.getDouble("npcs.interaction-range", 4)));
        if (entity.getLocation().distanceSquared(player.getLocation()) > range * range) return;
        long now = System.currentTimeMillis();
        Long last = clicks.get(player.getUniqueId());
        // The cooldown has a 250 ms floor and defaults to 600 ms: clicks at 1000 and 1400 give 400
        // < 600, so the second is dropped and does not reset the timestamp.
        if (last != null && now - last < Math.max(250L, settings.getLong("npcs.click-cooldown-ms", 600L))) return;
        clicks.put(player.getUniqueId(), now);
        // Everything is checked again inside the task because the binding, permission, world or
        // distance can change before it runs; range keeps the value computed above.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (plugin.ready() && route.equals(bindings.get(uuid)) && player.isOnline()
                    && player.hasPermission("parabanking.npc")
                    && settings.getBoolean("npcs.enabled", true) && entity.isValid()
                    && entity.getWorld().getUID().equals(player.getWorld().getUID())
                    && entity.getLocation().distanceSquared(player.getLocation()) <= range * range) {
                open(player, route);
            }
        });
    }

    /**
     * args must be non-empty because args[0] is read outside the try; only "hologram" is
     * dispatched specially, and every other kind takes the NPC path, guarded by
     * parabanking.admin.<kind>.
     */
    public void command(CommandSender sender, String[] args) {
        String kind = args[0].toLowerCase(Locale.ROOT);
        if (!sender.hasPermission("parabanking.admin") || !sender.hasPermission("parabanking.admin." + kind)) {
            plugin.messages().send(sender, "no-permission"); return;
        }
        try {
            if (kind.equals("hologram")) { hologram(sender, args); return; }
            // Listing runs before the enabled and provider checks, so it still works while NPCs
            // are disabled or Citizens is absent.
            if (args.length == 2 && args[1].equalsIgnoreCase("list")) {
                if (bindings.isEmpty()) plugin.messages().send(sender, "history-empty");
                bindings.forEach((id, menu) -> plugin.messages().send(sender, "npc-binding",
                        Data.map("id", id.toString(), "menu", menu)));
                return;
            }
            if (!settings.getBoolean("npcs.enabled", true)) throw new IllegalArgumentException("presentation-disabled");
            // Calling hook here means a command issued just after Citizens enables does not wait
            // for the timer; if registration still failed, hooked differs and the command is
            // refused.
            Plugin citizens = provider("Citizens"); hook();
            if (hooked != citizens) throw new IllegalArgumentException("presentation-provider");
            Object registry = registry(citizens);
            Object npc; String route; boolean created = false;
            if (args.length >= 3 && args[1].equalsIgnoreCase("create")) {
                if (!(sender instanceof Player)) throw new IllegalArgumentException("player-only");
                if (args.length != 3) throw new IllegalArgumentException("npc-usage");
                route = menu(args[2]);
                String name = settings.getString("npcs.names." + route, "Northwind Banker");
                // The 1..48 length and no-newline rule apply to the raw name, before & colour
                // codes are translated.
                if (name.length() < 1 || name.length() > 48 || name.indexOf('\n') >= 0)
                    throw new IllegalArgumentException("npc-usage");
                npc = registryCall(citizens, registry, "createNPC",
                        new Class[]{EntityType.class, String.class},
                        EntityType.PLAYER, ChatColor.translateAlternateColorCodes('&', name));
                created = true;
                try {
                    // Any spawn result other than Boolean.TRUE counts as failure; the new NPC is
                    // destroyed and the exception rethrown, so no unbound NPC is left behind,
                    // although a failing destroy replaces the original exception.
                    if (!Boolean.TRUE.equals(npcCall(citizens, npc, "spawn",
                            new Class[]{Location.class}, ((Player) sender).getLocation())))
                        throw new IllegalArgumentException("presentation-create-failed");
                } catch (Exception ex) {
                    npcCall(citizens, npc, "destroy", new Class[0]);
                    throw ex;
                }
            } else if (args.length == 5 && args[1].equalsIgnoreCase("bind")
                    && args[4].equalsIgnoreCase("CONFIRM")) {
                // Bind needs the literal CONFIRM and a numeric Citizens ID; a non-numeric ID
                // throws NumberFormatException, which the generic handler reports.
                npc = registryCall(citizens, registry, "getById", new Class[]{int.class}, Integer.parseInt(args[2]));
                if (npc == null) throw new IllegalArgumentException("invalid-target");
                route = menu(args[3]);
            } else if (args.length == 4 && args[1].equalsIgnoreCase("unbind")
                    && args[3].equalsIgnoreCase("CONFIRM")) {
                // A malformed UUID throws IllegalArgumentException, reported through the generic
                // handler.
                UUID uuid = UUID.fromString(args[2]);
                if (!bindings.containsKey(uuid) || !pending.add(uuid)) {
                    throw new IllegalArgumentException("invalid-target");
                }
                // whenComplete runs on success and failure alike, so pending is always released,
                // and it runs on the main thread through onMain.
                storage.unbind(uuid, sender.getName()).thenCompose(ignored -> reloadBindings())
                        .whenComplete((ignored, error) -> plugin.onMain(() -> {
                            pending.remove(uuid);
                            if (error != null) plugin.messages().error(sender, error);
                            else plugin.messages().send(sender, "npc-unbound");
                        }));
                return;
            } else throw new IllegalArgumentException("npc-usage");
            // Effectively final copies so the completion lambda can capture them.
            Object selected = npc; boolean own = created;
            UUID uuid = (UUID) npcCall(citizens, npc, "getUniqueId", new Class[0]);
            int id = (Integer) npcCall(citizens, npc, "getId", new Class[0]);
            // Rejects an NPC that is already bound or has a write pending; an NPC created by this
            // command is destroyed so the refusal leaves nothing behind.
            if (bindings.containsKey(uuid) || !pending.add(uuid)) {
                if (own) npcCall(citizens, npc, "destroy", new Class[0]);
                throw new IllegalArgumentException("presentation-exists");
            }
            String selectedRoute = route;
            storage.bind(uuid, id, route, sender.getName()).thenCompose(ignored -> reloadBindings())
                    .whenComplete((ignored, error) -> plugin.onMain(() -> {
                        pending.remove(uuid);
                        if (error != null) {
                            // A failed bind destroys only an NPC this command created and saves
                            // the registry; cleanup errors are swallowed so the sender still sees
                            // the storage error.
                            if (own) try {
                                npcCall(citizens, selected, "destroy", new Class[0]);
                                registryCall(citizens, registry, "saveToStore", new Class[0]);
                            } catch (Exception ignoredCleanup) {}
                            plugin.messages().error(sender, error); return;
                        }
                        // A failed Citizens save only logs; the binding already stored is kept.
                        try { registryCall(citizens, registry, "saveToStore", new Class[0]); }
                        catch (Exception ex) { plugin.getLogger().warning("Citizens save failed; save Citizens NPCs before restart: " + ex); }
                        plugin.messages().send(sender, "npc-created", Data.map(
                                "id", Integer.toString(id), "uuid", uuid.toString(), "menu", selectedRoute));
                    }));
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().warning("Bank presentation API failed: " + e);
            plugin.messages().send(sender, "presentation-provider");
        } catch (Exception e) { plugin.messages().error(sender, e); }
    }

    /**
     * Builds a new bridge on each call, so methods are resolved against the DecentHolograms
     * instance that is enabled now.
     */
    private DecentHologramBridge holograms() throws ReflectiveOperationException {
        Plugin dh = provider("DecentHolograms");
        return new DecentHologramBridge(type(dh, "eu.decentsoftware.holograms.api.DHAPI"));
    }

    /**
     * Runs once per DecentHolograms instance: repairedProvider is set only after a successful
     * repair, so a failure, including a hologram-conflict, is retried by the timer, and disabling
     * resets it so a re-enabled instance is repaired again.
     */
    private void repairStartup() {
        Plugin dh = Bukkit.getPluginManager().getPlugin("DecentHolograms");
        if (dh == null || !dh.isEnabled()) {
            repairedProvider = null;
            return;
        }
        if (dh == repairedProvider || !settings.getBoolean("holograms.enabled", true)
                || !settings.getBoolean("holograms.repair-on-startup", true)) return;
        try {
            int count = holograms().repairBankNames();
            repairedProvider = dh;
            if (count > 0) plugin.getLogger().info("Registered " + count
                    + " existing bank holograms with DecentHolograms; text and positions preserved.");
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException retryLater) {
        }
    }

    /**
     * Presets are offered at the second position too, because hologram accepts a preset name
     * directly without "create".
     */
    public List<String> hologramCompletions(String[] args) {
        if (args.length == 2) {
            List<String> values = new ArrayList<>(Data.list(new String[]{"create", "list", "repair", "move", "movehere"}));
            ConfigurationSection presets = settings.getConfigurationSection("holograms.presets");
            if (presets != null) values.addAll(presets.getKeys(false));
            return values;
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("create")) {
            ConfigurationSection presets = settings.getConfigurationSection("holograms.presets");
            return presets == null ? Collections.emptyList() : new ArrayList<>(presets.getKeys(false));
        }
        if (args.length == 3 && Data.list(new String[]{"repair", "move", "movehere"})
                .contains(args[1].toLowerCase(Locale.ROOT))) {
            // Existing hologram names are offered when DecentHolograms is usable; any failure
            // falls through to an empty list.
            try { return holograms().names(); }
            catch (ReflectiveOperationException | LinkageError | IllegalArgumentException ignored) {}
        }
        return Collections.emptyList();
    }

    /**
     * Accepts 1..48 letters, digits, underscores or hyphens: "parabank_atm" passes, while "my
     * holo" throws hologram-usage.
     */
    private String hologramName(String name) {
        if (!name.matches("[A-Za-z0-9_-]{1,48}")) throw new IllegalArgumentException("hologram-usage");
        return name;
    }

    private void hologram(CommandSender sender, String[] args) throws ReflectiveOperationException {
        if (!settings.getBoolean("holograms.enabled", true)) throw new IllegalArgumentException("presentation-disabled");
        if (args.length < 2) throw new IllegalArgumentException("hologram-usage");
        String action = args[1].toLowerCase(Locale.ROOT);
        // "list" with extra arguments falls through to the preset path and is treated as a preset
        // name.
        if (action.equals("list") && args.length == 2) {
            List<String> names = holograms().names();
            if (names.isEmpty()) plugin.messages().send(sender, "history-empty");
            for (String name : names) plugin.messages().send(sender, "hologram-entry", Data.map("id", name));
            return;
        }
        if (action.equals("repair") && (args.length == 2 || args.length == 3)) {
            DecentHologramBridge bridge = holograms();
            // Without a name, every hologram whose name starts with parabank_ is repaired and only
            // the count is reported.
            if (args.length == 3) {
                String name = hologramName(args[2]);
                if (!bridge.repair(name)) throw new IllegalArgumentException("hologram-not-found");
                plugin.messages().send(sender, "hologram-repaired", Data.map("id", name));
            } else {
                plugin.messages().send(sender, "hologram-repair-count",
                        Data.map("count", Integer.toString(bridge.repairBankNames())));
            }
            return;
        }
        if (action.equals("move") || action.equals("movehere")) {
            if (args.length != 3) throw new IllegalArgumentException("hologram-usage");
            if (!(sender instanceof Player)) throw new IllegalArgumentException("player-only");
            String name = hologramName(args[2]);
            if (!holograms().move(name, ((Player) sender).getLocation()))
                throw new IllegalArgumentException("hologram-not-found");
            plugin.messages().send(sender, "hologram-moved", Data.map("id", name));
            return;
        }
        // "create" shifts the preset to args[2]; for args {"hologram","create","atm"} the preset
        // is atm and the name defaults to parabank_atm, while {"hologram","atm","lobby1"} uses
        // preset atm with name lobby1.
        int offset = action.equals("create") ? 2 : 1;
        if (args.length < offset + 1 || args.length > offset + 2)
            throw new IllegalArgumentException("hologram-usage");
        if (!(sender instanceof Player)) throw new IllegalArgumentException("player-only");
        String preset = args[offset].toLowerCase(Locale.ROOT);
        List<String> lines = settings.getStringList("holograms.presets." + preset);
        // An unknown preset reads as an empty list and is rejected, as is a preset with more than
        // 12 lines.
        if (lines.isEmpty() || lines.size() > 12) throw new IllegalArgumentException("hologram-usage");
        String name = hologramName(args.length == offset + 2 ? args[offset + 1] : "parabank_" + preset);
        for (String line : lines) if (line.length() > 256) throw new IllegalArgumentException("hologram-usage");
        // Display range is clamped to 8..128 (default 64) and the update interval to 5..1200 ticks
        // (default 20); false means a hologram with that name already existed and was adopted
        // unchanged.
        boolean created = holograms().create(name, ((Player) sender).getLocation(), lines,
                Math.max(8, Math.min(128, settings.getInt("holograms.display-range", 64))),
                Math.max(5, Math.min(1200, settings.getInt("holograms.update-interval-ticks", 20))));
        plugin.messages().send(sender, created ? "hologram-created" : "hologram-existing", Data.map("id", name));
    }

}
