/*
 * Builds the chest-menu interface for business accounts: a paged list, one account's view, its
 * history and members, per-member editing, preset deposit and withdrawal amounts, and a shared
 * confirmation screen. Each screen is a Menu holder whose actions map inventory slots to
 * Runnables. On a click, the matching action runs on the next tick, after checking again that the
 * player has permission and that the same inventory is still open. Data screens go through load,
 * which fetches from storage asynchronously, tags the request with a per-player generation token
 * and draws only if that token is still current. Layout, icons, titles and amount presets come
 * from business-gui.yml, which reload validates before swapping it in.
 */
package com.jallavik.parabanking.business;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class BusinessGui implements Listener {
    private final ParaBankingPlugin plugin;
    private YamlConfiguration yaml;
    /**
     * Latest load token per player; load draws only while its token still matches, and close or
     * quit removes it so late results are dropped.
     */
    private final Map<UUID, UUID> generation = new HashMap<>();
    /**
     * Players whose menu is being replaced by show; the close event fired when the next menu opens
     * must not clear their generation token.
     */
    private final Set<UUID> switching = new HashSet<>();
    /**
     * Time of each player's last accepted click in epoch milliseconds, read by the debounce in
     * click.
     */
    private final Map<UUID, Long> clicks = new HashMap<>();
    /**
     * Fourteen content slots, the inner columns 1 to 7 of rows 1 and 2 of a 54-slot chest; list
     * pages are sized to this, so 14 entries fill one page.
     */
    private static final int[] GRID = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

    /**
     * Marks an inventory as one of these menus and carries its owner, admin mode, required
     * permission and slot actions; consumed stops a confirmed action from running twice.
     */
    private static final class Menu implements InventoryHolder {
        final UUID owner; final boolean admin; final String permission;
        final Map<Integer, Runnable> actions = new HashMap<>(); Inventory inventory; boolean consumed;
        Menu(Player p, boolean admin, String permission) { this.owner = p.getUniqueId(); this.admin = admin; this.permission = permission; }
        public Inventory getInventory() { return inventory; }
    }

    public BusinessGui(ParaBankingPlugin plugin) { this.plugin = plugin; reload(); }

    /**
     * Loads business-gui.yml from the data folder, copying the bundled file if absent and using it
     * as defaults. It checks every layout before assigning yaml and closing open menus. A failed
     * check throws and leaves the previous yaml in place.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "business-gui.yml");
        if (!file.exists()) plugin.saveResource("business-gui.yml", false);
        YamlConfiguration next = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource("business-gui.yml")) {
            next.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) { throw new IllegalStateException(e); }
        for (String view : Data.list("list", "account", "members", "member", "history", "amounts", "confirm")) {
            Set<Integer> slots = new HashSet<>();
            // Each key listed under layouts.<view> in the bundled defaults needs a slot from 0 to
            // 53, and no two may share one; a missing slot reads as -1 and fails.
            for (String key : next.getDefaults().getStringList("layouts." + view)) {
                int slot = next.getInt("icons." + key + ".slot", -1);
                if (slot < 0 || slot >= 54 || !slots.add(slot)) throw new IllegalArgumentException("Business GUI slot conflict: " + view + " " + key);
            }
            // Paged views also reserve GRID, so an icon configured at slot 10 to 16 or 19 to 25
            // fails here.
            if (Data.set("list", "members", "history").contains(view)) for (int slot : GRID) if (!slots.add(slot)) throw new IllegalArgumentException("Business list overlaps navigation");
            if (view.equals("amounts")) {
                List<Integer> amountSlots = next.getIntegerList("amount-slots");
                // Preset amounts and their slots must pair one to one, with 1 to 14 entries; three
                // amounts with two slots, for example, throws.
                if (amountSlots.size() != next.getStringList("amounts").size() || amountSlots.isEmpty() || amountSlots.size() > 14) throw new IllegalArgumentException("Invalid business amount layout");
                for (int slot : amountSlots) if (slot < 0 || slot >= 54 || !slots.add(slot)) throw new IllegalArgumentException("Business amount slot conflict");
            }
        }
        // Parsing each preset now makes a bad amount fail the reload rather than the amounts
        // screen later.
        next.getStringList("amounts").forEach(Money::parse);
        // Open menus hold slots and actions from the old layout, so they are closed and the
        // pending tokens and click times are cleared.
        yaml = next; closeAll();
    }

    /**
     * Checked before opening a screen and again before running its actions: the plugin is ready,
     * the player is online, has the base rights for admin or player mode, and has the screen's own
     * permission.
     */
    private boolean allowed(Player p, boolean admin, String permission) {
        return plugin.ready() && p.isOnline()
            && (admin ? p.hasPermission("parabanking.admin") && p.hasPermission("parabanking.admin.business")
                : plugin.business().allowed(p, "parabanking.business.view") && p.hasPermission("parabanking.gui"))
            && p.hasPermission(permission);
    }

    private String viewPermission(boolean admin) { return admin ? "parabanking.admin.business" : "parabanking.business.view"; }

    /**
     * Refuses at once without permission. Otherwise the result is handled on the main thread: an
     * error goes to the player as a message, and the draw runs only for the newest request that is
     * still permitted.
     */
    private <T> void load(Player p, boolean admin, CompletableFuture<T> data, Consumer<T> draw) {
        if (!allowed(p, admin, viewPermission(admin))) { plugin.messages().send(p, "no-permission"); return; }
        UUID token = UUID.randomUUID(); generation.put(p.getUniqueId(), token);
        data.whenComplete((value, error) -> plugin.onMain(() -> {
            // Ignore results of loads that were superseded or closed in the meantime
            if (!token.equals(generation.get(p.getUniqueId())) || !allowed(p, admin, viewPermission(admin))) return;
            if (error != null) plugin.messages().error(p, error); else draw.accept(value);
        }));
    }

    /**
     * Placeholder values for an account icon; a null role shows as ADMIN, and action packs the
     * main fields into one line.
     */
    private Map<String, String> vars(BusinessAccount b) {
        return Data.map("name", b.slug, "number", b.account.accountNumber(), "balance", b.account.balance().toPlainString(),
            "status", b.account.status().name(), "role", b.role == null ? "ADMIN" : b.role.name(), "limit", b.limit.toPlainString(),
            "action", b.slug + " | " + b.account.balance() + " | " + b.account.status() + " | " + (b.role == null ? "ADMIN" : b.role) + " | daily " + b.limit);
    }

    /**
     * A missing or unknown material falls back to PAPER; the name and each lore line are rendered
     * with the given placeholders.
     */
    private ItemStack icon(String key, Map<String, String> vars) {
        ItemStack item = NativeCompatibility.icon(yaml.getString("icons." + key + ".material", "PAPER"), Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        List<RichText> lore = new ArrayList<>();
        for (String line : yaml.getStringList("icons." + key + ".lore")) lore.add(plugin.messages().render(line, vars));
        NativeCompatibility.decorate(meta, plugin.messages().render(yaml.getString("icons." + key + ".name", " "), vars), lore);
        item.setItemMeta(meta); return item;
    }

    /**
     * Creates a 54-slot menu titled from titles.admin-<view> or titles.player-<view>, fills it and
     * adds close; callers add their buttons afterwards, overwriting those slots.
     */
    private Menu menu(Player p, boolean admin, String view, Map<String, String> vars, String permission) {
        Menu m = new Menu(p, admin, permission);
        m.inventory = NativeCompatibility.inventory(m, 54, plugin.messages().render(yaml.getString("titles." + (admin ? "admin-" : "player-") + view, "ParaBanking"), vars));
        // The outer ring gets border and the inside gets filler: slot 9 is column 0 and slot 17 is
        // column 8, both border, while slot 10 is filler.
        for (int i = 0; i < 54; i++) m.inventory.setItem(i, icon(i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8 ? "border" : "filler", vars));
        button(m, "close", vars, p::closeInventory);
        return m;
    }

    /**
     * Places the configured icon at its slot; a null action leaves the icon display-only. A key
     * with no slot in the file or the defaults reads as 0.
     */
    private void button(Menu m, String key, Map<String, String> vars, Runnable action) {
        int slot = yaml.getInt("icons." + key + ".slot");
        m.inventory.setItem(slot, icon(key, vars));
        if (action != null) m.actions.put(slot, action);
    }

    private void show(Player p, Menu m) {
        if (!allowed(p, m.admin, m.permission)) { plugin.messages().send(p, "no-permission"); return; }
        // Marks the owner as switching while opening, so the close event for the previous menu
        // keeps the generation token; finally clears the mark even if opening throws.
        switching.add(m.owner); try { p.openInventory(m.inventory); } finally { switching.remove(m.owner); }
    }

    /**
     * Shows a screen describing action. Back and cancel both run back, and confirm closes the menu
     * before running execute.
     */
    private void confirm(Player p, boolean admin, String permission, String action, Runnable execute, Runnable back) {
        if (!allowed(p, admin, permission)) { plugin.messages().send(p, "no-permission"); return; }
        Map<String, String> v = Data.map("action", action);
        Menu m = menu(p, admin, "confirm", v, permission);
        button(m, "info", v, null); button(m, "back", v, back); button(m, "cancel", v, back);
        // consumed is set before execute, so a second confirm click on the same menu does nothing;
        // click also skips consumed menus.
        button(m, "confirm", v, () -> { if (m.consumed) return; m.consumed = true; p.closeInventory(); execute.run(); });
        show(p, m);
    }

    /**
     * page is zero-based and shown plus one; admins list all businesses with a null owner and go
     * back to the management accounts screen.
     */
    public void list(Player p, boolean admin, int page) {
        load(p, admin, plugin.storage().businesses(admin ? null : p.getUniqueId(), page), list -> {
            Menu m = menu(p, admin, "list", Data.map("page", Integer.toString(page + 1)), viewPermission(admin));
            button(m, "back", Data.map(), admin ? () -> plugin.managementGui().accounts(p, "", 0) : () -> plugin.gui().dashboard(p));
            if (page > 0) button(m, "previous", Data.map(), () -> list(p, admin, page - 1));
            // Only a full page of 14 offers next, and not beyond page 10000.
            if (list.size() == 14 && page < 10_000) button(m, "next", Data.map(), () -> list(p, admin, page + 1));
            if (!admin && p.hasPermission("parabanking.business.create"))
                button(m, "create", Data.map(), () -> { p.closeInventory(); plugin.messages().send(p, "business-create-help"); });
            for (int i = 0; i < list.size(); i++) {
                BusinessAccount b = list.get(i); m.inventory.setItem(GRID[i], icon("business", vars(b)));
                m.actions.put(GRID[i], () -> account(p, b.slug, admin));
            }
            show(p, m);
        });
    }

    /**
     * key is the slug; non-admins get the account looked up with their own id. Which buttons
     * appear depends on mode, role and permissions.
     */
    public void account(Player p, String key, boolean admin) {
        load(p, admin, plugin.storage().business(key, admin ? null : p.getUniqueId()), b -> {
            Map<String, String> v = vars(b);
            Menu m = menu(p, admin, "account", v, viewPermission(admin));
            button(m, "info", v, null);
            button(m, "back", v, () -> list(p, admin, 0));
            button(m, "history", v, () -> history(p, key, admin, 0));
            button(m, "members", v, () -> members(p, key, admin, 0));
            if (admin) {
                if (p.hasPermission("parabanking.admin.accounts")) button(m, "admin-edit", v, () -> plugin.managementGui().account(p, b.account.id().toString()));
            } else {
                // Spending roles get deposit and withdraw, each behind its own permission, leading
                // to the preset amounts screen.
                if (b.role.spend()) for (String action : Data.list("deposit", "withdraw"))
                    if (p.hasPermission("parabanking.business." + action)) button(m, action, v, () -> amounts(p, b, action));
                if (b.role.spend() && p.hasPermission("parabanking.business.transfer"))
                    button(m, "transfer", v, () -> { p.closeInventory(); plugin.messages().send(p, "business-transfer-help", Data.map("name", b.slug)); });
                // Only an OWNER with the manage permission sees status controls: freeze only while
                // ACTIVE, activate only while FROZEN, and retire in any state.
                if (b.role == BusinessRole.OWNER && p.hasPermission("parabanking.business.manage")) {
                    if (b.account.status() == AccountStatus.ACTIVE) button(m, "freeze", v, () -> status(p, b, AccountStatus.FROZEN));
                    if (b.account.status() == AccountStatus.FROZEN) button(m, "activate", v, () -> status(p, b, AccountStatus.ACTIVE));
                    button(m, "retire", v, () -> status(p, b, AccountStatus.CLOSED));
                }
            }
            show(p, m);
        });
    }

    /**
     * Status changes always go through confirm in player mode and pass the player's id and name to
     * storage.
     */
    private void status(Player p, BusinessAccount b, AccountStatus state) {
        confirm(p, false, "parabanking.business.manage", b.slug + " → " + state,
            () -> plugin.business().complete(p, plugin.storage().businessStatus(b.account.id(), p.getUniqueId(), state, p.getName())),
            () -> account(p, b.slug, false));
    }

    /**
     * Built without load, from the account already fetched; each preset slot opens a confirm for
     * that amount, and back returns to the account screen.
     */
    private void amounts(Player p, BusinessAccount b, String action) {
        String permission = "parabanking.business." + action;
        if (!allowed(p, false, permission)) { plugin.messages().send(p, "no-permission"); return; }
        Menu m = menu(p, false, "amounts", vars(b), permission);
        button(m, "info", vars(b), null); button(m, "back", vars(b), () -> account(p, b.slug, false));
        List<String> amounts = yaml.getStringList("amounts"); List<Integer> slots = yaml.getIntegerList("amount-slots");
        for (int i = 0; i < amounts.size(); i++) {
            final BigDecimal amount = Money.parse(amounts.get(i)); final int slot = slots.get(i);
            m.inventory.setItem(slot, icon("amount", Data.map("amount", amount.toPlainString())));
            m.actions.put(slot, () -> {
                // One request id is created per click on a preset, before confirm, and passed to
                // the engine with the transaction.
                final UUID request = UUID.randomUUID();
                confirm(p, false, permission, action + " " + amount + " on " + b.slug, () -> {
                    try {
                        // The amount is checked when confirm is pressed, not when the screen is
                        // built; a thrown error from the check or from starting the transaction is
                        // sent to the player.
                        plugin.business().checkAmount(amount);
                        plugin.business().complete(p, plugin.engine().execute(request, p.getUniqueId(),
                            action.equals("deposit") ? TransactionType.DEPOSIT : TransactionType.WITHDRAWAL, b.account.id(),
                            null, amount, false, TransactionPolicy.business()));
                    } catch (Exception e) { plugin.messages().error(p, e); }
                }, () -> account(p, b.slug, false));
            });
        }
        show(p, m);
    }

    private void history(Player p, String key, boolean admin, int page) {
        // Fetches the account first, then its history by the account id that lookup returns.
        load(p, admin, plugin.storage().business(key, admin ? null : p.getUniqueId()).thenCompose(b ->
            plugin.storage().businessHistory(b.account.id(), admin ? null : p.getUniqueId(), page)), list -> {
            Menu m = menu(p, admin, "history", Data.map("name", key, "page", Integer.toString(page + 1)), viewPermission(admin));
            button(m, "back", Data.map(), () -> account(p, key, admin));
            if (page > 0) button(m, "previous", Data.map(), () -> history(p, key, admin, page - 1));
            if (list.size() == 14 && page < 10_000) button(m, "next", Data.map(), () -> history(p, key, admin, page + 1));
            for (int i = 0; i < list.size(); i++) m.inventory.setItem(GRID[i], icon("transaction", BankCommand.vars(list.get(i))));
            show(p, m);
        });
    }

    /**
     * Pairs the account with its full member list so one future carries both to the draw step.
     */
    private static final class Members {
        final BusinessAccount business; final List<BusinessAccount.Member> members;
        Members(BusinessAccount b, List<BusinessAccount.Member> m) { business = b; members = m; }
    }

    /**
     * Members are fetched in one list and paged here, 14 per page.
     */
    private void members(Player p, String key, boolean admin, int page) {
        load(p, admin, plugin.storage().business(key, admin ? null : p.getUniqueId()).thenCompose(b ->
            plugin.storage().businessMembers(b.account.id(), admin ? null : p.getUniqueId()).thenApply(m -> new Members(b, m))), data -> {
            Menu m = menu(p, admin, "members", vars(data.business), viewPermission(admin));
            button(m, "back", Data.map(), () -> account(p, key, admin));
            if (page > 0) button(m, "previous", Data.map(), () -> members(p, key, admin, page - 1));
            // With 20 members, page 0 gives (0+1)*14 = 14 < 20, so next shows; page 1 gives 28, so
            // it does not.
            if ((page + 1) * 14 < data.members.size()) button(m, "next", Data.map(), () -> members(p, key, admin, page + 1));
            // Admins always manage; players need a managing role and the manage permission.
            boolean manage = admin || data.business.role.manage() && p.hasPermission("parabanking.business.manage");
            if (manage) button(m, "invite", Data.map("name", key), () -> { p.closeInventory(); plugin.messages().send(p, admin ? "business-admin-usage" : "business-member-usage"); });
            for (int i = 0; i < 14 && i + page * 14 < data.members.size(); i++) {
                final BusinessAccount.Member member = data.members.get(i + page * 14); final int slot = GRID[i];
                m.inventory.setItem(slot, icon("member", memberVars(member)));
                // Owners are never clickable; only admins and owners can open a manager, while a
                // manager can open employees and viewers.
                if (manage && member.role != BusinessRole.OWNER && (admin || data.business.role == BusinessRole.OWNER ||
                    member.role != BusinessRole.MANAGER)) m.actions.put(slot, () -> member(p, data.business, member, admin));
            }
            show(p, m);
        });
    }

    private Map<String, String> memberVars(BusinessAccount.Member m) {
        return Data.map("player", m.name, "role", m.role.name(), "limit", m.limit.toPlainString());
    }

    /**
     * Editing screen for one member; every button goes through edit and so through confirm.
     */
    private void member(Player p, BusinessAccount b, BusinessAccount.Member member, boolean admin) {
        String permission = admin ? "parabanking.admin.business" : "parabanking.business.manage";
        if (!allowed(p, admin, permission)) { plugin.messages().send(p, "no-permission"); return; }
        Menu m = menu(p, admin, "member", memberVars(member), permission);
        button(m, "info", Data.map("action", member.name + " " + member.role + " daily " + member.limit), null);
        button(m, "back", Data.map(), () -> members(p, b.slug, admin, 0));
        // Offers every role but OWNER, and MANAGER only to admins and owners, matching who may
        // open a manager in members.
        for (BusinessRole role : BusinessRole.values()) if (role != BusinessRole.OWNER && (role != BusinessRole.MANAGER || admin || b.role == BusinessRole.OWNER)) {
            String key = "role-" + role.name().toLowerCase(Locale.ROOT);
            button(m, key, memberVars(member), () -> edit(p, b, member, admin, role, member.limit, "Role " + role));
        }
        // Removal is sent to storage as a null role and a null limit.
        button(m, "member-remove", memberVars(member), () -> edit(p, b, member, admin, null, null, "Remove member"));
        for (String key : Data.list("limit-zero", "limit-small", "limit-large")) {
            // Three fixed presets, 0.00, 100.00 and 1000.00, each keeping the member's current
            // role.
            BigDecimal limit = new BigDecimal(key.equals("limit-zero") ? "0.00" : key.equals("limit-small") ? "100.00" : "1000.00");
            button(m, key, Data.map("amount", limit.toPlainString()), () -> edit(p, b, member, admin, member.role, limit, "Daily limit " + limit));
        }
        show(p, m);
    }

    /**
     * Role buttons pass member.limit and limit buttons pass member.role, so each edit changes one
     * field.
     */
    private void edit(Player p, BusinessAccount b, BusinessAccount.Member member, boolean admin, BusinessRole role, BigDecimal limit, String action) {
        confirm(p, admin, admin ? "parabanking.admin.business" : "parabanking.business.manage", action + ": " + member.name + " / " + b.slug, () -> {
            // The cap is read from config when confirm is pressed; with a cap of 500.00, the
            // 1000.00 preset is refused as invalid-amount, while removal, whose limit is null,
            // passes.
            BigDecimal maximum = Money.parse(plugin.getConfig().getString("business.maximum-member-daily-limit", "1000000000.00"));
            if (limit != null && limit.compareTo(maximum) > 0) { plugin.messages().send(p, "invalid-amount"); return; }
            plugin.business().complete(p, plugin.storage().businessMember(b.account.id(), admin ? null : p.getUniqueId(), member.id, role, limit, p.getName()));
        }, () -> members(p, b.slug, admin, 0));
    }

    /**
     * Cancels every click in a menu, then runs the slot's action only for the owner's plain left
     * or right click inside the top inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        Inventory top = NativeCompatibility.top(e.getView());
        if (top == null || !(top.getHolder() instanceof Menu)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return; Player p = (Player) e.getWhoClicked();
        Menu m = (Menu) top.getHolder();
        // A different viewer, or an owner who has lost permission, gets the menu closed.
        if (!m.owner.equals(p.getUniqueId()) || !allowed(p, m.admin, m.permission)) { p.closeInventory(); return; }
        // Raw slots at or past the top size belong to the player's own inventory; shift clicks and
        // other click types are ignored.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= top.getSize() || e.isShiftClick() || (e.getClick() != ClickType.LEFT && e.getClick() != ClickType.RIGHT)) return;
        Runnable action = m.actions.get(e.getRawSlot()); if (action == null || m.consumed) return;
        // Debounce repeated clicks within 200 ms
        long now = System.currentTimeMillis(); if (now - clicks.getOrDefault(m.owner, 0L) < 200) return; clicks.put(m.owner, now);
        // Runs on the next tick and only if this exact menu is still open, unconsumed and
        // permitted, so the action is skipped if the menu was closed or replaced in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory current = NativeCompatibility.top(p.getOpenInventory());
            if (current == m.inventory && !m.consumed && allowed(p, m.admin, m.permission)) action.run();
        });
    }

    /**
     * Drags and item moves touching a menu are cancelled, so items cannot enter or leave it.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void drag(InventoryDragEvent e) { Inventory top = NativeCompatibility.top(e.getView()); if (top != null && top.getHolder() instanceof Menu) e.setCancelled(true); }
    @EventHandler public void move(InventoryMoveItemEvent e) { if (e.getSource().getHolder() instanceof Menu || e.getDestination().getHolder() instanceof Menu) e.setCancelled(true); }
    /**
     * A real close drops the token so pending loads do not reopen a menu; switching excludes the
     * closes caused by show.
     */
    @EventHandler public void close(InventoryCloseEvent e) { if (e.getInventory().getHolder() instanceof Menu && !switching.contains(e.getPlayer().getUniqueId())) generation.remove(e.getPlayer().getUniqueId()); }
    /**
     * Quitting drops both the token and the last click time.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { generation.remove(e.getPlayer().getUniqueId()); clicks.remove(e.getPlayer().getUniqueId()); }
    /**
     * Closes every open business menu and forgets all tokens and click times; reload calls this
     * after swapping the layout.
     */
    public void closeAll() {
        for (Player p : NativeCompatibility.onlinePlayers()) { Inventory top = NativeCompatibility.top(p.getOpenInventory()); if (top != null && top.getHolder() instanceof Menu) p.closeInventory(); }
        generation.clear(); clicks.clear();
    }
}
