/*
 * Runs the credit-card side of the plugin: it holds the credit terms read from config, bills
 * accounts on a repeating server timer, and turns /bank credit commands into calls on
 * CreditStorage. Each scheduler tick calls securities expiry, then billing, then automatic
 * payments one card at a time, and the busy flag keeps two ticks from overlapping. Commands check
 * permission before any work starts and check it again when replying, because the storage futures
 * finish later. Every command result goes through complete, which shows a credit row, a generic
 * update message or the innermost error.
 */
package com.jallavik.parabanking.credit;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.card.BankCard;
import com.jallavik.parabanking.storage.CreditStorage;
import com.jallavik.parabanking.storage.SecuritiesStorage;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CreditService {

    /**
     * Immutable snapshot of the credit terms, checked as it is built. Period and grace are turned
     * from days into milliseconds, so 30 days becomes 2,592,000,000. The bounds allow a period of
     * 1 to 90 days and a grace of 0 to 30 days. If the day count is large enough to overflow,
     * multiplyExact throws ArithmeticException. A rate or payment percent above 100 is rejected.
     */
    public static final class Rules {
        public final boolean enabled;
        public final BigDecimal maximum;
        public final BigDecimal rate;
        public final BigDecimal percent;
        public final BigDecimal minimum;
        public final long period;
        public final long grace;

        Rules(ParaBankingPlugin plugin) {
            enabled = plugin.getConfig().getBoolean("credit.enabled", false);
            maximum = Money.parse(plugin.getConfig().getString("credit.maximum-limit", "10000.00"));
            rate = Money.requireValid(new BigDecimal(plugin.getConfig().getString("credit.interest-percent-per-cycle", "2.00")));
            percent = Money.parse(plugin.getConfig().getString("credit.minimum-payment-percent", "10.00"));
            minimum = Money.parse(plugin.getConfig().getString("credit.minimum-payment-amount", "25.00"));
            period = Math.multiplyExact(plugin.getConfig().getLong("credit.billing-period-days", 30L), 86_400_000L);
            grace = Math.multiplyExact(plugin.getConfig().getLong("credit.payment-grace-days", 7L), 86_400_000L);
            if (rate.compareTo(new BigDecimal("100")) > 0 || percent.compareTo(new BigDecimal("100")) > 0
                    || period < 86_400_000L || period > 7_776_000_000L || grace < 0 || grace > 2_592_000_000L) {
                throw new IllegalArgumentException("Invalid credit configuration");
            }
        }

        /**
         * Joins every term into one string. apply rejects any quote that differs from the current
         * one, so a caller holding an earlier quote fails once the config changes any term.
         */
        public String quote() { return enabled + "|" + maximum + "|" + rate + "|" + percent + "|" + minimum + "|" + period + "|" + grace; }
    }

    private final ParaBankingPlugin plugin;
    private final CreditStorage db;
    private final CreditGui gui;
    /**
     * Not final because reload replaces it; code that must use one consistent set of terms copies
     * it into a local first.
     */
    private Rules rules;
    private BukkitTask task;
    /**
     * Also read inside the async payment chain, so stop halts the remaining automatic payments of
     * a tick that is still running.
     */
    private boolean running;
    /**
     * Only the tick that flips this from false to true does any work; whenComplete clears it on
     * success and on failure.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    public CreditService(ParaBankingPlugin plugin) {
        this.plugin = plugin;
        db = new CreditStorage(plugin.storage());
        rules = new Rules(plugin);
        gui = new CreditGui(plugin, this);
    }

    public CreditStorage storage() { return db; }
    public Rules rules() { return rules; }
    public CreditGui gui() { return gui; }

    /**
     * The new Rules are built first, so an invalid config throws before the GUI reloads and the
     * old terms stay in place.
     */
    public void reload() {
        Rules next = new Rules(plugin);
        gui.reload();
        rules = next;
    }

    public void start() {
        running = true;
        plugin.getServer().getPluginManager().registerEvents(gui, plugin);
        // 1200 server ticks is one minute at the normal 20 ticks per second. A failed tick is only
        // logged, using its root message, and the timer keeps running.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> tick(System.currentTimeMillis())
                .exceptionally(e -> { plugin.getLogger().warning("Credit scheduler held: " + root(e)); return null; }), 1200, 1200);
    }

    public void stop() {
        running = false;
        if (task != null) task.cancel();
        gui.closeAll();
    }

    public CompletableFuture<Void> tick(long now) {
        // Returns an already completed future without touching busy when the service is stopped or
        // the plugin is not ready.
        if (!running || !plugin.ready() || !busy.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        // Expiry and billing each take at most 50 rows per tick, so a backlog is worked off over
        // several minutes.
        return new SecuritiesStorage(plugin.storage()).expire(now, 50)
                .thenCompose(ignored -> db.bill(now, 50))
                .thenCompose(ignored -> db.dueAuto())
                .thenCompose(rows -> {
                    CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
                    // Each payment is chained on the previous one, so cards are paid one after
                    // another and never in parallel.
                    for (Map<String, String> row : rows) chain = chain.thenCompose(ignored -> {
                        if (!running) return CompletableFuture.completedFuture(null);
                        UUID card = UUID.fromString(row.get("card"));
                        UUID actor = UUID.fromString(row.get("owner"));
                        BigDecimal amount = new BigDecimal(row.get("minimum_due"));
                        // Derived from the bill's state, so repeated attempts for the same bill share one key
                        UUID key = UUID.nameUUIDFromBytes(("CREDIT-AUTO|" + card + "|" + row.get("due_at") + "|"
                                + row.get("principal") + "|" + row.get("interest") + "|" + amount).getBytes(StandardCharsets.UTF_8));
                        // The result of markAutoAttempt is not used; the payment runs once it
                        // completes. handle swallows each row's error, so one failing card does
                        // not stop the cards after it.
                        return db.markAutoAttempt(card).thenCompose(ready -> db.payAutomatic(key, actor, card, amount))
                                .handle((done, error) -> {
                                    if (error != null) plugin.getLogger().fine("Credit automatic payment held " + card + ": " + root(error));
                                    return null;
                                });
                    });
                    return chain;
                }).whenComplete((done, error) -> busy.set(false));
    }

    /**
     * Admin needs both admin nodes. A player needs to be an online Player with parabanking.use and
     * the node for the action. Console is therefore refused on the player side.
     */
    public boolean allowed(CommandSender sender, boolean admin, String action) {
        return plugin.ready() && (admin
                ? sender.hasPermission("parabanking.admin") && sender.hasPermission("parabanking.admin.credit")
                : sender instanceof Player player && player.isOnline()
                && sender.hasPermission("parabanking.use") && sender.hasPermission("parabanking.credit." + action));
    }

    public void require(CommandSender sender, boolean admin, String action) {
        if (!allowed(sender, admin, action)) throw new IllegalArgumentException("no-permission");
    }

    /**
     * Adds display values to a copy of the row. For example, principal 120.00, interest 5.00 and
     * limit 100.00 give debt 125.00 and available 0.00, since a negative amount is raised to zero.
     * Dividing the period and grace by a day truncates.
     */
    public Map<String, String> vars(Map<String, String> row) {
        Map<String, String> values = new HashMap<>(row);
        values.put("debt", new BigDecimal(row.get("principal")).add(new BigDecimal(row.get("interest"))).toPlainString());
        values.put("available", new BigDecimal(row.get("credit_limit")).subtract(new BigDecimal(values.get("debt"))).max(new BigDecimal("0.00")).toPlainString());
        values.put("due", date(row.get("due_at")));
        values.put("bill", date(row.get("next_bill")));
        values.put("auto", Boolean.toString(row.get("auto_pay").equals("1")));
        values.put("period", Long.toString(Long.parseLong(row.get("period_ms")) / 86_400_000L));
        values.put("grace", Long.toString(Long.parseLong(row.get("grace_ms")) / 86_400_000L));
        return values;
    }

    private String date(String value) {
        // "0" means no date is set; any other value is printed as an ISO-8601 UTC instant.
        return value.equals("0") ? "not scheduled" : Instant.ofEpochMilli(Long.parseLong(value)).toString();
    }

    /**
     * Walks to the innermost cause, which strips wrappers such as CompletionException. Uses the
     * class's simple name when there is no message.
     */
    public static String root(Throwable e) { while (e.getCause() != null) e = e.getCause(); return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }

    public void error(CommandSender sender, Throwable e) {
        plugin.onMain(() -> plugin.messages().send(sender, "credit-error", Data.map("reason", root(e))));
    }

    public void complete(CommandSender sender, boolean admin, CompletableFuture<?> work) {
        work.whenComplete((result, error) -> plugin.onMain(() -> {
            // Checking again at completion means a sender who has gone offline or lost the view
            // permission gets no reply.
            if (!allowed(sender, admin, "view")) return;
            if (error != null) error(sender, error);
            else if (result instanceof Map<?, ?>) plugin.messages().send(sender, "credit-info", vars(cast(result)));
            else plugin.messages().send(sender, "credit-updated");
        }));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> cast(Object value) { return (Map<String, String>) value; }

    /**
     * Permission, the enabled flag, the quote and the limit are checked at once and throw before
     * any future is created. The card cap is clamped to 1–100, so a config of 0 becomes 1 and 500
     * becomes 100. With no personal checking account, the returned future fails.
     */
    public CompletableFuture<Map<String, String>> apply(Player player, BigDecimal limit, UUID request, String quote) {
        require(player, false, "apply");
        if (!rules.enabled || !quote.equals(rules.quote())) throw new IllegalArgumentException("Credit is disabled or the quoted terms changed");
        if (limit.compareTo(rules.maximum) > 0) throw new IllegalArgumentException("Requested credit limit exceeds configured maximum");
        int maximum = Math.max(1, Math.min(100, plugin.getConfig().getInt("cards.max-per-player", 8)));
        return plugin.accounts().personal(player.getUniqueId(), AccountType.CHECKING).thenCompose(account -> db.apply(
                request, player.getUniqueId(), account.orElseThrow(() -> new IllegalArgumentException("Open an active checking account first")).id(), limit, maximum));
    }

    /**
     * The action comes from args[1] and defaults to gui. Any exception, including a bad UUID or
     * amount, is caught and reported through error.
     */
    public void command(CommandSender sender, String[] args, boolean admin) {
        try {
            require(sender, admin, "view");
            // Admins act with a null actor, which is passed on to storage where an action takes one.
            UUID actor = admin ? null : ((Player) sender).getUniqueId();
            String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "gui";
            if (action.equals("gui")) {
                if (sender instanceof Player player) {
                    if (args.length == 3) { gui.detail(player, UUID.fromString(args[2]), admin); return; }
                    if (args.length == 1 || args.length == 2) { gui.list(player, admin, 0); return; }
                    throw new IllegalArgumentException("Invalid credit GUI arguments");
                }
                // A sender that is not a player cannot open the GUI, so gui falls back to a text
                // list.
                action = "list";
            }
            if (action.equals("help")) {
                plugin.messages().send(sender, admin ? "credit-admin-usage" : "credit-usage");
                return;
            }
            CompletableFuture<?> work;
            // list with extra arguments is not handled here and falls through to the card branch,
            // which ends in the usage error.
            if (action.equals("list") && args.length <= 2) {
                work = db.list(actor).thenAccept(rows -> plugin.onMain(() -> {
                    if (!allowed(sender, admin, "view")) return;
                    if (rows.isEmpty()) plugin.messages().send(sender, "credit-empty");
                    for (Map<String, String> row : rows) plugin.messages().send(sender, "credit-info", vars(row));
                }));
            } else if (action.equals("apply") && !admin && (args.length == 4 || args.length == 5) && args[3].equalsIgnoreCase("CONFIRM")) {
                require(sender, false, "apply");
                // Form: apply AMOUNT CONFIRM [REQUEST]. Passing the same request id again lets a
                // retry reuse it; without one, a random id is used.
                work = apply((Player) sender, Money.parse(args[2]), args.length == 5 ? UUID.fromString(args[4]) : UUID.randomUUID(), rules.quote());
            } else {
                // Every remaining action names a card UUID in args[2].
                if (args.length < 3) throw new IllegalArgumentException("Use /bank credit help or /parabank credit help");
                UUID card = UUID.fromString(args[2]);
                if (action.equals("info") && args.length == 3) work = db.info(card, actor);
                else if (action.equals("history") && args.length == 3) work = db.history(card, actor).thenAccept(rows -> plugin.onMain(() -> {
                    if (allowed(sender, admin, "view")) for (Map<String, String> row : rows) plugin.messages().send(sender, "credit-history", row);
                }));
                else if (action.equals("pay") && !admin && (args.length == 5 || args.length == 6) && args[4].equalsIgnoreCase("CONFIRM")) {
                    require(sender, false, "pay");
                    // Form: pay CARD AMOUNT CONFIRM [REQUEST], with the same optional request id
                    // as apply.
                    work = db.pay(args.length == 6 ? UUID.fromString(args[5]) : UUID.randomUUID(), actor, card, Money.parse(args[3]));
                } else if (action.equals("autopay") && !admin && args.length == 5 && args[4].equalsIgnoreCase("CONFIRM")
                        && (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false"))) {
                    require(sender, false, "autopay");
                    // Only the exact words true or false reach here, so parseBoolean cannot
                    // silently turn a typo into false.
                    work = db.autopay(actor, card, Boolean.parseBoolean(args[3]));
                } else if ((action.equals("freeze") || action.equals("unfreeze")) && args.length == 4 && args[3].equalsIgnoreCase("CONFIRM")) {
                    require(sender, admin, "manage");
                    // Freeze sets the card LOCKED and unfreeze sets it ACTIVE. Admins pass a null
                    // actor, and the sender's name goes to storage with the change.
                    work = plugin.storage().editCard(card, actor, action.equals("freeze") ? BankCard.Status.LOCKED : BankCard.Status.ACTIVE, null, sender.getName());
                } else if ((action.equals("close") || action.equals("deny")) && args.length == 4 && args[3].equalsIgnoreCase("CONFIRM")) {
                    require(sender, admin, "manage");
                    work = db.info(card, actor).thenCompose(row -> {
                        // Close cancels a card whatever its status, while deny first needs the
                        // card to be PENDING. Both end in CANCELLED.
                        if (args[1].equalsIgnoreCase("deny") && !row.get("status").equals("PENDING"))
                            return Futures.failed(new IllegalArgumentException("Only pending applications can be denied"));
                        return plugin.storage().editCard(card, actor, BankCard.Status.CANCELLED, null, sender.getName());
                    });
                } else if (action.equals("approve") && admin && args.length >= 5 && args[3].equalsIgnoreCase("CONFIRM")) {
                    if (!rules.enabled) throw new IllegalArgumentException("Enable and configure credit first");
                    // The snapshot is used both for the maximum check and for the terms stored, so
                    // a reload during the lookup cannot mix two configs.
                    Rules terms = rules;
                    // Every word from args[4] on becomes the approval reason.
                    String reason = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
                    work = db.info(card, null).thenCompose(row -> {
                        if (new BigDecimal(row.get("credit_limit")).compareTo(terms.maximum) > 0) return Futures.failed(
                            new IllegalArgumentException("Pending limit exceeds current maximum"));
                        return db.approve(card, terms.rate, terms.percent, terms.minimum, terms.period, terms.grace, sender.getName(), reason);
                    });
                } else if ((action.equals("limit") || action.equals("waive")) && admin && args.length >= 7 && args[4].equalsIgnoreCase("CONFIRM")) {
                    // Form: limit|waive CARD AMOUNT CONFIRM RECEIPT REASON..., which is at least 7
                    // arguments. Only a new limit is checked against the configured maximum.
                    BigDecimal amount = Money.parse(args[3]);
                    UUID receipt = UUID.fromString(args[5]);
                    String reason = String.join(" ", Arrays.copyOfRange(args, 6, args.length));
                    if (action.equals("limit") && amount.compareTo(rules.maximum) > 0) throw new IllegalArgumentException("Limit exceeds configured maximum");
                    work = action.equals("limit") ? db.resize(receipt, card, amount, sender.getName(), reason)
                            : db.waive(receipt, card, amount, sender.getName(), reason);
                } else throw new IllegalArgumentException("Use /bank credit help or /parabank credit help");
            }
            // Reached only when no check has thrown; the reply is then sent once the storage
            // future finishes.
            complete(sender, admin, work);
        } catch (Exception e) { error(sender, e); }
    }
}
