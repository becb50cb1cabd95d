/*
 * Runs the plugin's loan and savings-interest work. A repeating server task calls tick. tick
 * charges due autopay installments one loan at a time, marks defaults, then optionally seeds and
 * pays savings interest, with every step chained as futures on finance storage and the transaction
 * engine. Player and admin commands parse arguments, check permissions, start storage or engine
 * work and pass the future to complete, which reports the outcome on the main thread.
 * Configuration lives in LoanRules and Settings snapshots held in volatile fields; reload replaces
 * them and restarts the timer once start has been called.
 */
package com.jallavik.parabanking.finance;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.storage.FinanceStorage;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import static java.util.concurrent.CompletableFuture.completedFuture;

public final class FinanceService {
    private final ParaBankingPlugin plugin;
    /**
     * Replaced as a whole by reload and read without locking by commands and tick, so each caller
     * copies the reference once and uses that copy.
     */
    private volatile LoanRules rules;
    private volatile Settings settings;
    /**
     * Set by start and cleared by stop. Each chained step in tick checks it, so after stop the
     * remaining steps complete without doing any work.
     */
    private volatile boolean running;
    /**
     * Taken in tick and released when that cycle's whole chain finishes. A timer firing while
     * earlier asynchronous work is still pending therefore returns at once.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private BukkitTask task;

    public FinanceService(ParaBankingPlugin plugin) {
        // reload runs while running is still false, so construction never starts the timer. An
        // invalid config makes the constructor throw.
        this.plugin = plugin; this.reload();
    }
    public LoanRules rules() { return this.rules; }
    // Fingerprint of the rules a player was shown, compared on apply to detect config changes.
    public String quote(LoanRules value) {
        // The seven values are joined as strings, so two BigDecimals that are numerically equal
        // but have a different scale produce different quotes.
        return value.minimum + "|" + value.maximum + "|" + value.rate + "|" + value.installments + "|"
                + value.interval + "|" + value.grace + "|" + value.defaultAutoPay;
    }
    public void reload() {
        // Both snapshots are built before either field is assigned. If LoanRules.from or Settings
        // throws, the previous rules and settings stay in effect together.
        LoanRules next = LoanRules.from(this.plugin.getConfig()); Settings settings = new Settings(this.plugin);
        // Restarting picks up a changed poll interval or enabled flag once start has been called.
        this.rules = next; this.settings = settings; if (this.running) this.start();
    }
    public void start() {
        // Cancelling the old task first keeps repeated reloads from stacking several timers.
        if (this.task != null) this.task.cancel();
        this.running = true;
        // When scheduling is disabled, running is still true but no task exists, and tick would
        // return early anyway.
        if (!this.settings.enabled) return;
        // The first run and the period are both pollTicks. For example, poll-seconds 60 gives 1200
        // ticks.
        this.task = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin,
                () -> this.tick(System.currentTimeMillis()).exceptionally(error -> {
                    // Only failures that happen while running are logged, so work cut short by
                    // stop stays quiet.
                    if (this.running) this.plugin.getLogger().warning("Finance schedule cycle failed: " + error); return null;
                }), this.settings.pollTicks, this.settings.pollTicks);
    }
    public void stop() { this.running = false; if (this.task != null) this.task.cancel(); }
    public CompletableFuture<Void> tick(long now) {
        // Copied once so that a reload during a cycle cannot mix old and new settings within that
        // cycle.
        Settings current = this.settings; LoanRules currentRules = this.rules;
        // compareAndSet is evaluated last, so the flag is taken only when every other check
        // passed. Once taken, it is always released by the whenComplete at the end.
        if (!this.running || !this.plugin.ready() || !current.enabled || !this.busy.compareAndSet(false, true))
            return completedFuture(null);
        var storage = this.plugin.storage().finance();
        // At most batch loans are fetched per cycle and repaid one after another by chaining,
        // never concurrently.
        CompletableFuture<Void> work = current.automatic ? storage.dueLoans(now, current.batch).thenCompose(items -> {
            CompletableFuture<Void> chain = completedFuture(null);
            for (Loan loan : items) chain = chain.thenCompose(ignored -> {
                if (!this.running) return completedFuture(null);
                BigDecimal due = loan.due(now);
                // A loan that was fetched with nothing owed yet is rescheduled through retry with
                // a fixed reason.
                if (due.signum() == 0)
                    return storage.retry(loan.id, now, currentRules.retry, "No installment currently due");
                // Deterministic request id so the same installment is never charged twice.
                UUID request = UUID.nameUUIDFromBytes(("LOAN-AUTO|" + loan.id + '|' + loan.nextPayment + '|'
                        + loan.remaining + '|' + due).getBytes(StandardCharsets.UTF_8));
                // A failed repayment is turned into a retry record carrying the root cause
                // message. One failing loan therefore does not stop the loans after it in the
                // chain.
                return Futures.recover(this.plugin.engine()
                        .repayLoan(request, loan, loan.borrower, due, true, now).thenApply(done -> (Void) null),
                        error -> storage.retry(loan.id, now, currentRules.retry, root(error)));
            });
            return chain;
        }) : completedFuture(null);
        // Defaults are marked every cycle, whether or not automatic payments are enabled, and only
        // after the autopay chain has settled.
        work = work.thenCompose(ignored -> this.running ? storage.markDefaults(now, current.batch)
                .thenApply(count -> (Void) null) : completedFuture(null));
        // Interest schedules are initialized before due entries are read. When stopped, an empty
        // list is substituted so the loop below does nothing.
        if (current.interest) work = work.thenCompose(ignored -> this.running
                    ? storage.initializeInterest(now, current.interval, current.batch) : completedFuture(null))
                .thenCompose(ignored -> this.running
                    ? storage.dueInterest(now, current.batch)
                    : completedFuture(Data.list(new FinanceStorage.InterestDue[0]))).thenCompose(items -> {
                CompletableFuture<Void> chain = completedFuture(null);
                // The request id is derived from the account id and its scheduled time, so each
                // interest period maps to a single id. Errors other than the two listed states
                // fail the cycle, and the timer handler in start logs them.
                for (FinanceStorage.InterestDue item : items) chain = chain.thenCompose(ignored ->
                    !this.running ? completedFuture(null)
                        : Futures.recover(this.plugin.engine().savingsInterest(UUID.nameUUIDFromBytes((
                                        "SAVINGS-INTEREST|" + item.account.id() + '|' + item.next
                                        ).getBytes(StandardCharsets.UTF_8)), item, current.rate, current.cap,
                                current.minimum, current.interval, now).thenApply(done -> (Void) null),
                            // Transient account states are skipped and retried on a later cycle.
                            error -> Data.set("busy", "account-unavailable").contains(root(error))
                                ? completedFuture(null) : Futures.failed(error)));
                return chain;
            });
        // Runs on success and on failure, so the next timer tick can start a new cycle.
        return work.whenComplete((result, error) -> this.busy.set(false));
    }
    /**
     * Walks to the deepest cause and returns its message, or the class's simple name when there is
     * none. tick uses the result as the retry reason and to match states such as "busy".
     */
    private String root(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }
    /**
     * Needs the base use permission, the loans permission and the specific one. Callbacks check
     * again on the main thread because permissions can change while storage work runs.
     */
    public boolean allowed(Player player, String permission) {
        return this.plugin.ready() && player.isOnline() && player.hasPermission("parabanking.use")
                && player.hasPermission("parabanking.loans") && player.hasPermission(permission);
    }
    /**
     * Mirrors allowed for staff, but takes any sender so console use also works.
     */
    public boolean adminAllowed(CommandSender sender, String permission) {
        return this.plugin.ready() && sender.hasPermission("parabanking.admin")
                && sender.hasPermission("parabanking.admin.loans") && sender.hasPermission(permission);
    }
    /**
     * Builds message placeholders. The interval is stored in milliseconds and shown in seconds,
     * and a nextPayment of 0 is shown as "not scheduled".
     */
    public Map<String, String> vars(Loan loan) {
        return Data.map("id", loan.id.toString(), "borrower", loan.borrower.toString(),
                "account", loan.account.toString(), "principal", loan.principal.toPlainString(), "rate", loan.rate.toPlainString(),
                "total", loan.total.toPlainString(), "remaining", loan.remaining.toPlainString(),
                "installment", loan.installment.toPlainString(), "payments", Integer.toString(loan.installments),
                "status", loan.status.name(), "interval", Long.toString(loan.interval / 1000L),
                "next", loan.nextPayment == 0 ? "not scheduled" : Instant.ofEpochMilli(loan.nextPayment).toString(),
                "auto", Boolean.toString(loan.autoPay));
    }
    public void complete(CommandSender sender, CompletableFuture<?> work) { complete(sender, work, true); }
    /** With updated false the work only shows loans, so no "loan updated" line follows it. */
    public void complete(CommandSender sender, CompletableFuture<?> work, boolean updated) {
        // Each result is routed on the main thread: a Loan to loan-info, a BankTransaction to
        // transaction-result, and anything else, such as the null from thenAccept, to loan-updated
        // when updated is true.
        work.whenComplete((value, error) -> this.plugin.onMain(() -> {
            if (error != null) this.plugin.messages().error(sender, error);
            else if (value instanceof Loan loan) this.plugin.messages().send(sender, "loan-info", vars(loan));
            else if (value instanceof BankTransaction transaction)
                this.plugin.messages().send(sender, "transaction-result", BankCommand.vars(transaction));
            else if (updated) this.plugin.messages().send(sender, "loan-updated");
        }));
    }
    public CompletableFuture<Loan> apply(Player player, BigDecimal principal, UUID id, LoanRules quoted) {
        if (!this.allowed(player, "parabanking.loans.apply"))
            return Futures.failed(new IllegalArgumentException("no-permission"));
        // Compares the rules the player was shown with the current rules, so a reload between
        // viewing and applying rejects the request.
        if (!this.quote(quoted).equals(this.quote(this.rules)))
            return Futures.failed(new IllegalArgumentException("loan-rules-changed"));
        UUID actor = player.getUniqueId(); LoanRules snapshot = this.rules; long now = System.currentTimeMillis();
        // Loans are opened against the borrower's personal checking account. If they have none,
        // the call fails with account-none.
        return this.plugin.accounts().personal(actor, AccountType.CHECKING).thenCompose(account ->
            this.plugin.storage().finance().apply(id, actor, account.orElseThrow(
                () -> new IllegalArgumentException("account-none")).id(), principal, snapshot, now));
    }
    public void command(Player player, String[] args) {
        if (!this.allowed(player, "parabanking.loans.view")) {
            this.plugin.messages().send(player, "no-permission"); return;
        }
        UUID actor = player.getUniqueId();
        // args[0] is the command word itself. A bare command opens the loan GUI.
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "gui";
        try {
            if (action.equals("gui")) {
                if (args.length > 3) throw new IllegalArgumentException("loan-usage");
                // UUID.fromString throws IllegalArgumentException on a malformed id, and the catch
                // below reports it to the player.
                if (args.length == 3) this.plugin.loanGui().detail(player, UUID.fromString(args[2]), false);
                else this.plugin.loanGui().list(player, false, 0);
                return;
            }
            CompletableFuture<?> work;
            if (action.equals("list")) {
                int page = this.page(args, 2);
                work = this.plugin.storage().finance().loans(actor, page).thenAccept(items -> this.plugin.onMain(() -> {
                    // Permission is checked again when the results arrive, because the player may
                    // have lost it meanwhile.
                    if (this.allowed(player, "parabanking.loans.view")) {
                        if (items.isEmpty()) this.plugin.messages().send(player, "loan-empty");
                        items.forEach(item -> this.plugin.messages().send(player, "loan-info", this.vars(item)));
                    }
                }));
            }
            else if (action.equals("apply")) {
                if (args.length < 3 || args.length > 4) throw new IllegalArgumentException("loan-usage");
                // The text command passes the current rules as the quote. An optional fourth
                // argument supplies the request id; otherwise a random one is used.
                work = this.apply(player, Money.parse(args[2]),
                        args.length == 4 ? UUID.fromString(args[3]) : UUID.randomUUID(), this.rules);
            } else {
                if (args.length < 3) throw new IllegalArgumentException("loan-usage");
                UUID loanId = UUID.fromString(args[2]);
                if (action.equals("info") && args.length == 3)
                    work = this.plugin.storage().finance().loan(loanId, actor).thenAccept(item ->
                        this.plugin.onMain(() -> {
                            if (this.allowed(player, "parabanking.loans.view"))
                                this.plugin.messages().send(player, "loan-info", this.vars(item));
                        }));
                else if (action.equals("pay") && args.length >= 4 && args.length <= 5) {
                    if (!this.allowed(player, "parabanking.loans.pay"))
                        throw new IllegalArgumentException("no-permission");
                    // An optional fifth argument supplies the repayment request id.
                    BigDecimal amount = Money.parse(args[3]); UUID request = args.length == 5
                            ? UUID.fromString(args[4]) : UUID.randomUUID(); long now = System.currentTimeMillis();
                    // The loan is looked up first, then repaid with the automatic flag false.
                    work = this.plugin.storage().finance().loan(loanId, actor).thenCompose(loan ->
                        this.plugin.engine().repayLoan(request, loan, actor, amount, false, now));
                } else if (action.equals("autopay") && args.length == 5 && args[4].equalsIgnoreCase("CONFIRM")) {
                    if (!this.allowed(player, "parabanking.loans.autopay"))
                        throw new IllegalArgumentException("no-permission");
                    if (!args[3].equalsIgnoreCase("true") && !args[3].equalsIgnoreCase("false"))
                        throw new IllegalArgumentException("loan-usage");
                    work = this.plugin.storage().finance().autoPay(loanId, actor, Boolean.parseBoolean(args[3]));
                } else if (action.equals("cancel") && args.length == 4 && args[3].equalsIgnoreCase("CONFIRM")) {
                    if (!this.allowed(player, "parabanking.loans.apply"))
                        throw new IllegalArgumentException("no-permission");
                    work = this.plugin.storage().finance().deny(loanId, actor, player.getName(),
                            "Borrower cancelled pending application");
                } else throw new IllegalArgumentException("loan-usage");
            }
            // list and info print their own output, so they pass false and no extra loan-updated
            // line follows.
            this.complete(player, work, !action.equals("list") && !action.equals("info"));
        } catch (Exception exception) { this.plugin.messages().error(player, exception); }
    }

    /**
     * Allows at most one argument, at index, and turns a one-based page into a zero-based one. For
     * example, "3" gives 2 and "0" gives -1, which is rejected. A non-number throws
     * NumberFormatException, and the callers catch it.
     */
    private int page(String[] args, int index) {
        if (args.length > index + 1) throw new IllegalArgumentException("loan-usage");
        int page = args.length == index + 1 ? Integer.parseInt(args[index]) - 1 : 0;
        if (page < 0 || page > 10_000) throw new IllegalArgumentException("loan-usage");
        return page;
    }

    public void admin(CommandSender sender, String[] args) {
        if (!this.adminAllowed(sender, "parabanking.admin.loans")) {
            this.plugin.messages().send(sender, "no-permission"); return;
        }
        try {
            // && binds tighter than ||, so this matches a bare admin command or exactly "gui".
            if (args.length == 1 || args.length == 2 && args[1].equalsIgnoreCase("gui")) {
                // Players get the admin GUI. The console gets the first page as text.
                if (sender instanceof Player player) { this.plugin.loanGui().list(player, true, 0); return; }
                this.complete(sender, this.plugin.storage().finance().loans(null, 0).thenAccept(items ->
                    this.plugin.onMain(() -> items.forEach(item -> {
                        if (this.adminAllowed(sender, "parabanking.admin.loans"))
                            this.plugin.messages().send(sender, "loan-info", this.vars(item));
                    }))), false);
                return;
            }
            String action = args[1].toLowerCase(Locale.ROOT);
            CompletableFuture<?> work;
            if (action.equals("list")) {
                int page = this.page(args, 2);
                work = this.plugin.storage().finance().loans(null, page).thenAccept(items ->
                    this.plugin.onMain(() -> items.forEach(item -> {
                        if (this.adminAllowed(sender, "parabanking.admin.loans"))
                            this.plugin.messages().send(sender, "loan-info", this.vars(item));
                    })));
            } else {
                if (args.length < 3) throw new IllegalArgumentException("loan-admin-usage");
                UUID loanId = UUID.fromString(args[2]); String staff = sender.getName();
                if (action.equals("info") && args.length == 3) {
                    // Players see the loan in the GUI detail view. The console falls through to a
                    // text lookup.
                    if (sender instanceof Player player) {
                        this.plugin.loanGui().detail(player, loanId, true);
                        return;
                    }
                    work = this.plugin.storage().finance().loan(loanId, null).thenAccept(item ->
                        this.plugin.onMain(() -> {
                            if (this.adminAllowed(sender, "parabanking.admin.loans"))
                                this.plugin.messages().send(sender, "loan-info", this.vars(item));
                        }));
                } else if (action.equals("approve") && args.length >= 4 && args.length <= 5
                        && args[3].equalsIgnoreCase("CONFIRM")) {
                    if (!this.adminAllowed(sender, "parabanking.admin.loans.approve"))
                        throw new IllegalArgumentException("no-permission");
                    UUID request = args.length == 5 ? UUID.fromString(args[4]) : UUID.randomUUID();
                    // Rules are captured at command time and passed to approveLoan, so a later
                    // reload does not change this approval.
                    LoanRules snapshot = this.rules; long now = System.currentTimeMillis();
                    work = this.plugin.storage().finance().loan(loanId, null).thenCompose(loan ->
                        this.plugin.engine().approveLoan(request, loan, staff, snapshot, now));
                } else if ((action.equals("deny") || action.equals("default")) && args.length >= 5
                        && args[3].equalsIgnoreCase("CONFIRM")) {
                    // The permission node is built from the action, giving
                    // parabanking.admin.loans.deny or parabanking.admin.loans.default.
                    if (!this.adminAllowed(sender, "parabanking.admin.loans." + action))
                        throw new IllegalArgumentException("no-permission");
                    // Every argument after CONFIRM forms the reason, so the reason may contain
                    // several words.
                    String reason = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
                    work = action.equals("deny")
                        ? this.plugin.storage().finance().deny(loanId, null, staff, reason)
                        : this.plugin.storage().finance().forceDefault(loanId, staff, reason);
                } else throw new IllegalArgumentException("loan-admin-usage");
            }
            this.complete(sender, work, !action.equals("list") && !action.equals("info"));
        } catch (Exception exception) { this.plugin.messages().error(sender, exception); }
    }
    /**
     * Immutable view of the scheduling and interest config. The constructor throws on any
     * out-of-range value, which makes reload fail before any field is replaced.
     */
    private static final class Settings {
        final boolean enabled;
        final boolean automatic;
        final boolean interest;
        final BigDecimal rate;
        final BigDecimal cap;
        final BigDecimal minimum;
        final long interval;
        final long pollTicks;
        final int batch;

        Settings(ParaBankingPlugin plugin) {
            this.enabled = plugin.getConfig().getBoolean("finance-scheduling.enabled", true);
            this.automatic = plugin.getConfig().getBoolean("loans.automatic-payments-enabled", true);
            this.interest = plugin.getConfig().getBoolean("savings-interest.enabled", false);
            // A non-numeric rate string makes the BigDecimal constructor throw
            // NumberFormatException.
            this.rate = new BigDecimal(plugin.getConfig().getString("savings-interest.rate-percent", "0.10"));
            this.cap = Money.requireValid(new BigDecimal(plugin.getConfig().getString(
                    "savings-interest.cap-per-payment", "5.00")));
            this.minimum = Money.requireValid(new BigDecimal(plugin.getConfig().getString(
                    "savings-interest.minimum-balance", "100.00")));
            // Seconds are converted to milliseconds, for example 86400 becomes 86,400,000.
            // multiplyExact throws on overflow instead of wrapping.
            this.interval = Math.multiplyExact(plugin.getConfig().getLong(
                    "savings-interest.interval-seconds", 86_400L), 1_000);
            // Seconds are converted to server ticks at 20 per second, so the default 60 becomes
            // 1200.
            this.pollTicks = Math.multiplyExact(plugin.getConfig().getLong(
                    "finance-scheduling.poll-seconds", 60L), 20L);
            this.batch = plugin.getConfig().getInt("finance-scheduling.batch-size", 50);
            // Validates rate and cap; throws on invalid values.
            FinanceStorage.interest(BigDecimal.ZERO, this.rate, this.cap);
            // The allowed ranges are an interest interval of one minute to 365 days, a poll period
            // of 60 to 3600 seconds (1200 to 72,000 ticks) and a batch of 1 to 100.
            if (this.minimum.signum() < 0 || this.interval < 60_000
                    || this.interval > 31_536_000_000L || this.pollTicks < 1_200
                    || this.pollTicks > 72_000 || this.batch < 1 || this.batch > 100)
                throw new IllegalArgumentException("Invalid finance scheduling settings");
        }
    }
}
