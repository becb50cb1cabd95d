/*
 * Runs scheduled payments on a repeating Bukkit timer, and serves the player and admin commands
 * that list, create, pause, resume and cancel them and read payment notices. Settings are read
 * from the plugin configuration into an immutable snapshot held in a volatile field. start, stop
 * and reload manage the timer task, and each tick asks storage for a batch of due payments,
 * executes them one at a time through the plugin engine and records failures back to storage.
 * Command handlers check arguments synchronously, then chain asynchronous storage calls whose
 * replies go through plugin.onMain after the sender's permissions are checked again.
 */
package com.jallavik.parabanking.automation;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.storage.AutomationStorage;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class AutomationService {
    private final ParaBankingPlugin plugin;
    /**
     * Set while a tick's cycle is in flight and cleared when it completes, so a timer firing
     * during a slow cycle does nothing instead of starting a second, overlapping cycle.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private BukkitTask task;
    /**
     * Starts true, so ticks and programmatic creations are refused until start is called; it is
     * also checked between payments, so stop halts a cycle after its current payment.
     */
    private volatile boolean stopped = true;
    /**
     * Replaced whole on reload; readers copy it to a local once so a cycle or command sees one
     * consistent set of values.
     */
    private volatile Settings settings;

    /**
     * Validated snapshot of the automation section; construction throws IllegalArgumentException
     * for any value outside its range, so an invalid configuration never replaces a working one.
     */
    public static final class Settings {
        public final boolean enabled;
        public final long poll;
        public final long retry;
        public final int batch;
        public final int max;
        public final int failures;

        Settings(FileConfiguration c) {
            enabled = c.getBoolean("automation.enabled", true);
            poll = c.getLong("automation.poll-seconds", 60L);
            // Converted to milliseconds; multiplyExact throws ArithmeticException on overflow
            // instead of wrapping. Example: the default 3600 becomes 3,600,000 ms.
            retry = Math.multiplyExact(c.getLong("automation.retry-seconds", 3600L), 1000);
            batch = c.getInt("automation.batch-size", 50);
            max = c.getInt("automation.max-per-player", 20);
            failures = c.getInt("automation.max-failures", 3);
            // Allowed ranges: poll 60 to 3600 seconds, retry one minute to 365 days in ms, and
            // batch, max and failures 1 to 100; enabled is not range-checked.
            if (poll < 60
                    || poll > 3600
                    || retry < 60_000
                    || retry > 31_536_000_000L
                    || batch < 1
                    || batch > 100
                    || max < 1
                    || max > 100
                    || failures < 1
                    || failures > 100)
                throw new IllegalArgumentException("Invalid automation configuration");
        }
    }

    public AutomationService(ParaBankingPlugin plugin) {
        this.plugin = plugin;
        settings = new Settings(plugin.getConfig());
    }

    /**
     * Bukkit timers count in ticks at 20 per second, so a 60-second poll gives a 1200-tick initial
     * delay and period. When disabled no task is scheduled, but stopped is still cleared.
     */
    public void start() {
        stopped = false;
        if (settings.enabled)
            task = plugin.getServer()
                    .getScheduler()
                    .runTaskTimer(plugin, () -> tick(System.currentTimeMillis()), settings.poll * 20L, settings.poll * 20L);
    }

    /**
     * task is set to null after cancelling, so a second call does not cancel again.
     */
    public void stop() {
        stopped = true;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Parses the new settings before stopping, so a bad configuration throws here and leaves the
     * current timer and settings in place. Restarts only when the plugin reports ready.
     */
    public void reload() {
        Settings next = new Settings(plugin.getConfig());
        stop();
        settings = next;
        if (plugin.ready()) start();
    }

    /**
     * Returns an already completed future when skipped (stopped, disabled, not ready, or a cycle
     * still running); otherwise the future completes after each due payment in the batch has been
     * tried. The same now value is used for the query, each payment and any failure record.
     */
    public CompletableFuture<Void> tick(long now) {
        Settings config = settings;
        if (stopped || !config.enabled || !plugin.ready() || !running.compareAndSet(false, true))
            return CompletableFuture.completedFuture(null);
        // Due payments run one after another; a failure is recorded with its root cause.
        var cycle = plugin.storage().automation().due(now, config.batch).thenCompose(list -> {
            // Each payment is chained onto the previous one's completion, giving strictly
            // sequential execution in list order; an empty list yields the completed seed.
            var sequence = CompletableFuture.<Void>completedFuture(null);
            for (var s : list) sequence = sequence.thenCompose(v -> {
                // Checked as each step begins, so stopping mid-cycle skips the payments not yet
                // started.
                if (stopped) return CompletableFuture.completedFuture(null);
                return plugin.engine()
                        .scheduledPayment(s, now)
                        .handle((tx, e) -> {
                            // handle turns a payment failure into a normal value, so one failing
                            // payment does not stop the rest; a failure of failed() itself does
                            // fail the cycle.
                            if (e == null) return CompletableFuture.<Void>completedFuture(null);
                            // Async stages wrap exceptions, for example in CompletionException, so
                            // the chain is walked to the innermost cause to store its message
                            // rather than the wrapper's.
                            var cause = e;
                            while (cause.getCause() != null) cause = cause.getCause();
                            return plugin.storage()
                                    .automation()
                                    .failed(s, now, config.retry, config.failures, cause.getMessage());
                        })
                        .thenCompose(x -> x);
            });
            return sequence;
        });
        // Clears the guard whether the cycle succeeded or failed; without this, one failure would
        // block every later tick. Errors arriving after stop are not logged.
        cycle.whenComplete((v, e) -> {
            running.set(false);
            if (e != null && !stopped) plugin.getLogger().warning("Automation cycle failed: " + e);
        });
        return cycle;
    }

    /**
     * Reads the first page of notices and prompts the player once if any exist; lookup errors are
     * ignored.
     */
    public void join(Player p) {
        UUID owner = p.getUniqueId();
        plugin.storage()
                .automation()
                .notices(owner, 0)
                .whenComplete((list, e) -> plugin.onMain(() -> {
                    // The player may have left or lost permission while storage worked, so both
                    // are checked again; e is tested first because list is null when the lookup
                    // failed.
                    if (e != null || !p.isOnline() || list.isEmpty() || !p.hasPermission("parabanking.notifications"))
                        return;
                    plugin.messages().send(p, "notices-available");
                }));
    }

    /**
     * Admins need both admin permissions and players need both use and payments; everything is
     * refused while the plugin is not ready. Async callbacks call this again so a reply is dropped
     * if access was lost in the meantime.
     */
    private boolean allowed(CommandSender s, boolean admin) {
        return plugin.ready()
                && (admin
                        ? s.hasPermission("parabanking.admin")
                                && s.hasPermission("parabanking.admin.payments")
                        : s.hasPermission("parabanking.use")
                                && s.hasPermission("parabanking.payments"));
    }

    /**
     * The words checking and savings, in any case, select the owner's personal account of that
     * type and fail with account-none if it is absent; any other input goes to
     * plugin.accounts().target.
     */
    private CompletableFuture<BankAccount> source(UUID owner, String input) {
        if (input.equalsIgnoreCase("checking") || input.equalsIgnoreCase("savings"))
            return plugin.accounts()
                    .personal(owner, AccountType.valueOf(input.toUpperCase(Locale.ROOT)))
                    .thenApply(a -> a.orElseThrow(() -> new IllegalArgumentException("account-none")));
        return plugin.accounts().target(input);
    }

    /**
     * Refuses with a failed future when automation is stopped, disabled or the plugin is not
     * ready. A null actor throws NullPointerException directly rather than through the future. The
     * per-player cap passed to storage is settings.max.
     */
    public CompletableFuture<ScheduledPayment> create(
            UUID key,
            UUID actor,
            UUID source,
            UUID destination,
            ScheduledPayment.Kind kind,
            BigDecimal amount,
            long interval,
            int count) {
        Settings config = settings;
        if (stopped || !config.enabled || !plugin.ready())
            return Futures.failed(new IllegalArgumentException("schedule-disabled"));
        Objects.requireNonNull(actor);
        return plugin.storage()
                .automation()
                .create(
                        key,
                        actor,
                        source,
                        destination,
                        kind,
                        amount,
                        interval,
                        count,
                        System.currentTimeMillis(),
                        config.max);
    }

    public void command(Player p, String[] args) {
        run(p, args, false);
    }

    public void admin(CommandSender s, String[] args) {
        run(s, args, true);
    }

    /**
     * Once the action completes, reports its error or schedule-updated, and sends nothing if the
     * sender has lost access.
     */
    private void finish(CommandSender sender, CompletableFuture<?> action, boolean admin) {
        action.whenComplete((v, e) -> plugin.onMain(() -> {
            if (!allowed(sender, admin)) return;
            if (e != null) plugin.messages().error(sender, e);
            else plugin.messages().send(sender, "schedule-updated");
        }));
    }

    /**
     * Builds the placeholder values for schedule-info. Interval is stored in ms and shown in
     * seconds, so 3,600,000 becomes 3600; remaining 0 reads unlimited, except on a FINISHED
     * payment, which shows 0.
     */
    public static Map<String, String> vars(ScheduledPayment s) {
        return Data.map(
                "id",
                s.id.toString(),
                "kind",
                s.kind.name(),
                "state",
                s.state.name(),
                "amount",
                s.amount.toPlainString(),
                "source",
                s.source.toString(),
                "destination",
                s.destination.toString(),
                "interval",
                Long.toString(s.interval / 1000),
                "next",
                Instant.ofEpochMilli(s.nextAt).toString(),
                "remaining",
                s.remaining == 0 && s.state != ScheduledPayment.State.FINISHED
                        ? "unlimited"
                        : Integer.toString(s.remaining),
                "error",
                s.error);
    }

    /**
     * args[1] picks the action (gui when absent), and arguments from args[2] on belong to it.
     * Parse and argument errors thrown synchronously are all reported by the catch at the end.
     */
    public void run(CommandSender sender, String[] args, boolean admin) {
        if (!allowed(sender, admin)) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        // Admins act with a null owner; non-admin calls that arrive through command always pass a
        // Player, so the cast holds for them.
        UUID owner = admin ? null : ((Player) sender).getUniqueId();
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "gui";
        try {
            if (action.equals("gui")) {
                if (!(sender instanceof Player p)) throw new IllegalArgumentException("player-only");
                plugin.automationGui().open(p, admin, 0);
                return;
            }
            if (action.equals("list")) {
                if (args.length > 3) throw new IllegalArgumentException("schedule-usage");
                // Pages are 1-based for users, so list 2 reads storage page 1. A non-numeric page
                // throws NumberFormatException, which the catch reports.
                int page = args.length == 3 ? Integer.parseInt(args[2]) - 1 : 0;
                plugin.storage().automation().list(owner, page).whenComplete((list, e) -> plugin.onMain(() -> {
                    if (!allowed(sender, admin)) return;
                    if (e != null) plugin.messages().error(sender, e);
                    else {
                        if (list.isEmpty()) plugin.messages().send(sender, "history-empty");
                        for (var s : list) plugin.messages().send(sender, "schedule-info", vars(s));
                    }
                }));
                return;
            }
            if (action.equals("info")) {
                // args[2] must be a UUID; a malformed one throws from UUID.fromString.
                if (args.length != 3) throw new IllegalArgumentException("schedule-usage");
                plugin.storage()
                        .automation()
                        .get(UUID.fromString(args[2]), owner)
                        .whenComplete((s, e) -> plugin.onMain(() -> {
                            if (!allowed(sender, admin)) return;
                            if (e != null) plugin.messages().error(sender, e);
                            else plugin.messages().send(sender, "schedule-info", vars(s));
                        }));
                return;
            }
            // Expected layout: args[2] kind, [3] destination, [4] amount, [5] interval in seconds,
            // [6] count, [7] source account, [8] CONFIRM, optional [9] key UUID. Admins cannot
            // create.
            if (action.equals("create")) {
                if (admin || !sender.hasPermission("parabanking.payments.create"))
                    throw new IllegalArgumentException("no-permission");
                if (!settings.enabled) throw new IllegalArgumentException("schedule-disabled");
                // Length is checked before args[8] is read, so short input fails with
                // schedule-usage instead of an index error.
                if (args.length != 9 && args.length != 10 || !args[8].equalsIgnoreCase("CONFIRM"))
                    throw new IllegalArgumentException("schedule-usage");
                ScheduledPayment.Kind kind = ScheduledPayment.Kind.valueOf(args[2].toUpperCase(Locale.ROOT));
                BigDecimal amount = Money.parse(args[4]);
                // Seconds to ms with an overflow check: 86400 becomes 86,400,000.
                long interval = Math.multiplyExact(Long.parseLong(args[5]), 1000);
                int count = Integer.parseInt(args[6]);
                // Runs before any lookup, so anything it throws reaches the catch without any
                // storage work.
                AutomationStorage.terms(amount, interval, count);
                // A fixed key can be given as the tenth argument; otherwise each command gets a
                // random one.
                UUID key = args.length == 10 ? UUID.fromString(args[9]) : UUID.randomUUID();
                String target = args[3], from = args[7];
                // Captured now so the chain uses the cap and timestamp from when the command ran,
                // even if reload swaps settings meanwhile.
                int maximum = settings.max;
                long now = System.currentTimeMillis();
                // Source and destination are resolved concurrently and combined; if either fails,
                // the chain fails and finish reports it. On success the player gets both the new
                // payment's details and schedule-updated.
                finish(
                        sender,
                        source(owner, from)
                                .thenCombine(
                                        plugin.business().destination(target), (a, b) -> new BankAccount[] {a, b})
                                .thenCompose(pair -> plugin.storage()
                                        .automation()
                                        .create(
                                                key,
                                                owner,
                                                pair[0].id(),
                                                pair[1].id(),
                                                kind,
                                                amount,
                                                interval,
                                                count,
                                                now,
                                                maximum))
                                .thenAccept(s -> plugin.onMain(() -> {
                                    if (allowed(sender, false)) plugin.messages().send(sender, "schedule-info", vars(s));
                                })),
                        false);
                return;
            }
            // The remaining actions take args[2] as the payment id and require args[3] to be
            // CONFIRM.
            if (!Data.set("pause", "resume", "cancel").contains(action))
                throw new IllegalArgumentException("schedule-usage");
            if (args.length != 4 || !args[3].equalsIgnoreCase("CONFIRM"))
                throw new IllegalArgumentException("schedule-usage");
            if (!admin && !sender.hasPermission("parabanking.payments.manage"))
                throw new IllegalArgumentException("no-permission");
            // Admins may pause or cancel, but not resume.
            if (admin && action.equals("resume")) throw new IllegalArgumentException("no-permission");
            ScheduledPayment.State state = action.equals("pause")
                    ? ScheduledPayment.State.PAUSED
                    : action.equals("resume")
                            ? ScheduledPayment.State.ACTIVE
                            : ScheduledPayment.State.CANCELLED;
            // The owner scope (null for admins), the sender's name and the current time go to
            // storage with the new state.
            finish(
                    sender,
                    plugin.storage()
                            .automation()
                            .state(UUID.fromString(args[2]), owner, state, sender.getName(), System.currentTimeMillis()),
                    admin);
        } catch (Exception e) {
            // Catches the synchronous failures above: the message-key IllegalArgumentExceptions,
            // number and UUID parse errors, and unknown kinds from valueOf.
            plugin.messages().error(sender, e);
        }
    }

    /**
     * Accepts ack with a notice id to acknowledge one notice, or an optional 1-based page number
     * to list notices.
     */
    public void notifications(Player p, String[] args) {
        if (!p.hasPermission("parabanking.use") || !p.hasPermission("parabanking.notifications")) {
            plugin.messages().send(p, "no-permission");
            return;
        }
        try {
            UUID owner = p.getUniqueId();
            if (args.length == 3 && args[1].equalsIgnoreCase("ack")) {
                plugin.storage()
                        .automation()
                        .acknowledge(UUID.fromString(args[2]), owner)
                        .whenComplete((v, e) -> plugin.onMain(() -> {
                            if (e != null) plugin.messages().error(p, e);
                            else plugin.messages().send(p, "schedule-updated");
                        }));
                return;
            }
            if (args.length > 2) throw new IllegalArgumentException("notices-usage");
            // No argument reads the first page; 2 reads storage page 1.
            int page = args.length == 2 ? Integer.parseInt(args[1]) - 1 : 0;
            plugin.storage().automation().notices(owner, page).whenComplete((list, e) -> plugin.onMain(() -> {
                // Presence and permissions are checked again, since they may change while storage
                // is queried.
                if (!p.isOnline()
                        || !p.hasPermission("parabanking.notifications")
                        || !p.hasPermission("parabanking.use")) return;
                if (e != null) plugin.messages().error(p, e);
                else {
                    if (list.isEmpty()) plugin.messages().send(p, "history-empty");
                    list.forEach(n -> plugin.messages()
                            .send(p, "notice-line", Data.map("id", n.id.toString(), "message", n.message)));
                }
            }));
        } catch (Exception e) {
            plugin.messages().error(p, e);
        }
    }
}
