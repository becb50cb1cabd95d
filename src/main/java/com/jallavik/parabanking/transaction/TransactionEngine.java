/*
 * Serializes money movements and settles them against a bank journal and an external wallet
 * economy. Each request id gets one in-flight Flight. The source, destination and actor wallet
 * stay locked in shared sets until settlement finishes, so an overlapping request fails at once
 * with busy instead of waiting. execute journals a record, finishes internal moves in storage, and
 * sends deposits and withdrawals through external, apply and compensate. Loans, interest and
 * scheduled payments go through financial and delegate to storage. Wallet reads and changes pass
 * through call, which adds a timeout, and any outcome that cannot be verified is parked for
 * reconciliation by hold.
 */
package com.jallavik.parabanking.transaction;

import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.automation.ScheduledPayment;
import com.jallavik.parabanking.economy.EconomyProvider;
import com.jallavik.parabanking.finance.Loan;
import com.jallavik.parabanking.finance.LoanRules;
import com.jallavik.parabanking.storage.AutomationStorage;
import com.jallavik.parabanking.storage.FinanceStorage;
import com.jallavik.parabanking.storage.SQLiteStorage;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

public final class TransactionEngine {
    private final SQLiteStorage storage;
    private final EconomyAccess access;
    private final Logger log;
    /**
     * Maps a request id to its in-flight work. A retry with an equal Request gets the same future,
     * and a different one gets an idempotency conflict.
     */
    private final Map<UUID, Flight> flights = new HashMap<>();
    /**
     * Account ids locked by in-flight requests; guarded, like flights and wallets, by the engine's
     * monitor.
     */
    private final Set<UUID> accounts = new HashSet<>();
    /**
     * Actor ids whose external wallet is in use, allowing one in-flight request per actor.
     */
    private final Set<UUID> wallets = new HashSet<>();
    /**
     * Once set, new requests and provider calls are refused, but retries of requests already in
     * flight still join them.
     */
    private boolean stopped;
    /**
     * Receives each record produced by a request that had no earlier journal entry. It is volatile
     * because completion callbacks read it on other threads.
     */
    private volatile Consumer<BankTransaction> observer = transaction -> { };

    /**
     * Rejects null, so observe never has to check the listener.
     */
    public void observer(Consumer<BankTransaction> listener) {
        observer = Objects.requireNonNull(listener);
    }

    private void observe(BankTransaction transaction) {
        if (transaction == null) return;
        // A listener failure is logged and swallowed, so it cannot turn an already settled
        // transaction into a failed future for the caller.
        try { observer.accept(transaction); }
        catch (RuntimeException error) {
            log.warning("Transaction observer failed after settlement: " + error);
        }
    }
    /**
     * Deadline in seconds for each provider call, clamped to 5..120 by the constructor.
     */
    private final long timeout;
    /**
     * A single daemon thread only fires deadlines, so it never keeps the JVM alive.
     */
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "ParaBanking-Timeout");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Identity of a request, used to decide whether a retry may join an in-flight one.
     */
    private static final class Request {
        final UUID id;
        final UUID actor;
        final UUID source;
        final UUID destination;
        final TransactionType type;
        final BigDecimal amount;
        final boolean ownMove;
        final TransactionPolicy policy;

        Request(UUID id, UUID actor, TransactionType type, UUID source, UUID destination,
                BigDecimal amount, boolean ownMove, TransactionPolicy policy) {
            this.id = id;
            this.actor = actor;
            this.type = type;
            this.source = source;
            this.destination = destination;
            this.amount = amount;
            this.ownMove = ownMove;
            this.policy = policy;
        }

        /**
         * Every field counts, including the policy fingerprint. Amount uses equals, so 5.0 and
         * 5.00 differ here, unlike in sameRequest.
         */
        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Request)) return false;
            Request other = (Request) value;
            return id.equals(other.id) && actor.equals(other.actor) && type == other.type &&
                    source.equals(other.source) && Objects.equals(destination, other.destination) &&
                    amount.equals(other.amount) && ownMove == other.ownMove && policy.equals(other.policy);
        }

        @Override
        public int hashCode() { return id.hashCode(); }
    }

    /**
     * Pairs the accepted request with the single future handed to the first caller and to each
     * joining retry.
     */
    private static final class Flight {
        final Request request;
        final CompletableFuture<BankTransaction> future;

        Flight(Request request, CompletableFuture<BankTransaction> future) {
            this.request = request;
            this.future = future;
        }
    }

    public TransactionEngine(SQLiteStorage storage, EconomyAccess access, Logger log, long timeoutSeconds) {
        this.storage = storage;
        this.access = access;
        this.log = log;
        // Examples: 2 becomes 5, 300 becomes 120, and 30 stays 30.
        this.timeout = Math.max(5L, Math.min(120L, timeoutSeconds));
        // Cancelled deadlines leave the queue at once, since almost every provider call cancels
        // its own.
        timer.setRemoveOnCancelPolicy(true);
    }

    /**
     * True while any request still holds its locks.
     */
    public synchronized boolean busy() { return !flights.isEmpty(); }

    /**
     * Work already in flight continues; later provider calls are refused by call.
     */
    public synchronized void stop() {
        stopped = true;
        timer.shutdown();
    }

    public synchronized CompletableFuture<BankTransaction> execute(UUID id, UUID actor, TransactionType type,
                                                                   UUID source, UUID destination,
                                                                   BigDecimal value, boolean ownMove) {
        return execute(id, actor, type, source, destination, value, ownMove, TransactionPolicy.normal());
    }

    public synchronized CompletableFuture<BankTransaction> execute(UUID id, UUID actor, TransactionType type,
                                                                   UUID source, UUID destination,
                                                                   BigDecimal value, boolean ownMove,
                                                                   TransactionPolicy policy) {
        // Only these four types are handled here. Loans, interest and scheduled payments have
        // their own methods, and any other type fails with invalid-target.
        if (!Data.set(
                TransactionType.DEPOSIT, TransactionType.WITHDRAWAL,
                TransactionType.TRANSFER, TransactionType.ADMIN_ADJUSTMENT).contains(type)) {
            return Futures.failed(new IllegalArgumentException("invalid-target"));
        }
        BigDecimal amount;
        // Admin adjustments use the general validator and other types need a positive amount; the
        // sign check rejects a negative amount either way. Validation errors come back as failed
        // futures, never as thrown exceptions.
        try {
            amount = type == TransactionType.ADMIN_ADJUSTMENT ?
                    Money.requireValid(value) : Money.requirePositive(value);
            if (amount.signum() < 0) throw new IllegalArgumentException("invalid-amount");
        }
        catch (Exception error) { return Futures.failed(error); }
        Request r = new Request(id, actor, type, source, destination, amount, ownMove, policy);

        // A retried request with the same id joins the one already in flight
        Flight existing = flights.get(id);
        if (existing != null) {
            return existing.request.equals(r) ? existing.future :
                    Futures.failed(new IllegalArgumentException("idempotency-conflict"));
        }
        // Checked after the join test, so a retry of in-flight work is still answered after stop.
        if (stopped) return Futures.failed(new IllegalArgumentException("initializing"));
        // Any overlap fails with busy. A transfer from A to B blocks any other request touching A
        // or B, and any second request from the same actor.
        if (accounts.contains(source) || destination != null && accounts.contains(destination) ||
                wallets.contains(actor)) return Futures.failed(new IllegalArgumentException("busy"));

        // Lock the involved accounts and wallet until settlement finishes
        CompletableFuture<BankTransaction> output = new CompletableFuture<>();
        flights.put(id, new Flight(r, output));
        accounts.add(source);
        if (destination != null) accounts.add(destination);
        wallets.add(actor);

        // The provider is read once, so the journal identity and every settlement call use the
        // same instance.
        EconomyProvider provider = access.provider();
        // A stored record whose request fields and policy both match is returned as-is, without
        // running again or notifying the observer. Any mismatch is an idempotency conflict.
        storage.transaction(id).thenCompose(old -> {
            if (old.isPresent()) {
                if (!old.get().sameRequest(actor, type, source, destination, amount)) {
                    return Futures.failed(new IllegalArgumentException("idempotency-conflict"));
                }
                return storage.matchesPolicy(id, policy).thenApply(matches -> {
                    if (!matches) throw new IllegalArgumentException("idempotency-conflict");
                    return old.get();
                });
            }
            // Transfers and admin adjustments stay inside the bank: they are journaled under
            // INTERNAL and finished as COMPLETED in storage. Deposits and withdrawals are
            // journaled under the provider's identity and settled through external.
            boolean internal = type == TransactionType.TRANSFER || type == TransactionType.ADMIN_ADJUSTMENT;
            // Only a failure after prepare is recovered into a held record; a failed lookup or
            // prepare reaches the caller as an error.
            return storage.prepare(id, actor, type, source, destination, amount,
                    internal ? "INTERNAL" : provider.journalIdentity(), ownMove, policy)
                    .thenCompose(t -> Futures.recover(
                            internal ? storage.finish(id, TransactionState.COMPLETED, "Internal " + type) :
                                    external(t, provider),
                            error -> hold(t, "Settlement failed; inspect durable journal and external ledger")))
                    .thenApply(t -> { observe(t); return t; });
        }).whenComplete((t, error) -> {
            // Runs on success and on every failure, so the locks and flight entry are always
            // released. They are cleared before output completes, so a caller reacting to the
            // result can submit a follow-up on the same accounts at once.
            synchronized (TransactionEngine.this) {
                flights.remove(id);
                accounts.remove(source);
                if (destination != null) accounts.remove(destination);
                wallets.remove(actor);
            }
            if (error == null) output.complete(t);
            else output.completeExceptionally(error);
        });
        return output;
    }

    /**
     * Whichever of the work and the deadline finishes first completes the result, and the later
     * completion is ignored. A timeout does not stop the provider operation, so apply treats it as
     * an unknown outcome.
     */
    private <T> CompletableFuture<T> call(Supplier<CompletableFuture<T>> work) {
        synchronized (this) { if (stopped) return Futures.failed(new IllegalStateException("Plugin stopping")); }
        try {
            CompletableFuture<T> result = new CompletableFuture<>();
            ScheduledFuture<?> deadline = timer.schedule(() -> result.completeExceptionally(
                    new TimeoutException("Provider timeout")), timeout, TimeUnit.SECONDS);
            access.call(work).whenComplete((value, error) -> {
                deadline.cancel(false);
                if (error == null) result.complete(value);
                else result.completeExceptionally(error);
            });
            return result;
        }
        catch (Exception error) { return Futures.failed(error); }
    }

    /**
     * Same flight, stopped and lock rules as execute, for finance and automation work settled by
     * the supplied storage operation. Unlike execute, no stored record is compared with the
     * request: the operation always runs, and an existing journal entry only suppresses the
     * observer.
     */
    private synchronized CompletableFuture<BankTransaction> financial(Request r,
                                                                     Supplier<CompletableFuture<BankTransaction>> operation) {
        Flight existing = flights.get(r.id);
        if (existing != null) {
            return existing.request.equals(r) ? existing.future :
                    Futures.failed(new IllegalArgumentException("idempotency-conflict"));
        }
        if (stopped) return Futures.failed(new IllegalArgumentException("initializing"));
        if (accounts.contains(r.source) || accounts.contains(r.destination) || wallets.contains(r.actor)) {
            return Futures.failed(new IllegalArgumentException("busy"));
        }
        CompletableFuture<BankTransaction> result = new CompletableFuture<>();
        flights.put(r.id, new Flight(r, result));
        accounts.add(r.source);
        accounts.add(r.destination);
        wallets.add(r.actor);
        CompletableFuture<BankTransaction> execution;
        // Guards a synchronous throw from the journal lookup, so the locks are still released
        // below.
        try {
            execution = storage.transaction(r.id).thenCompose(old -> operation.get()
                    .thenApply(transaction -> { if (!old.isPresent()) observe(transaction); return transaction; }));
        } catch (Exception error) { execution = Futures.failed(error); }
        execution.whenComplete((value, error) -> {
            synchronized (TransactionEngine.this) {
                flights.remove(r.id); accounts.remove(r.source);
                accounts.remove(r.destination); wallets.remove(r.actor);
            }
            if (error == null) result.complete(value); else result.completeExceptionally(error);
        });
        return result;
    }


    public CompletableFuture<BankTransaction> scheduledPayment(ScheduledPayment s, long now) {
        // The request id comes from the schedule, and the policy reference pins the schedule id
        // and due time, so a joining retry must target the same occurrence.
        return financial(new Request(AutomationStorage.requestId(s), s.owner, TransactionType.SCHEDULED_PAYMENT,
                s.source, s.destination, s.amount, false, TransactionPolicy.financial("SCHEDULE|" + s.id + "|" + s.nextAt)),
                () -> storage.automation().settle(s, now));
    }

    public CompletableFuture<BankTransaction> approveLoan(UUID request, Loan loan, String admin, LoanRules rules, long now) {
        // Money flows from the treasury to the loan account on the borrower's behalf. The
        // reference includes the approving admin, so an in-flight retry by another admin is a
        // conflict.
        return financial(new Request(request, loan.borrower, TransactionType.LOAN_DISBURSEMENT, FinanceStorage.TREASURY,
                loan.account, loan.principal, false, TransactionPolicy.financial("APPROVE|" + loan.id + "|" + admin)),
                () -> storage.finance().approve(request, loan.id, admin, rules, now));
    }

    public CompletableFuture<BankTransaction> repayLoan(UUID request, Loan loan, UUID actor,
                                                        BigDecimal amount, boolean automatic, long now) {
        BigDecimal valid;
        try { valid = Money.requirePositive(amount); } catch (Exception error) { return Futures.failed(error); }
        // Only the borrower may repay, and this is checked before any lock is taken.
        if (!loan.borrower.equals(actor)) return Futures.failed(new IllegalArgumentException("no-permission"));
        // Automatic payments pin the loan's remaining balance in both the reference and the
        // storage call; for example, remaining 250.00 gives REPAY|<loan id>|250.00. Manual
        // payments use MANUAL and pass null.
        return financial(new Request(request, actor, TransactionType.LOAN_PAYMENT, loan.account,
                FinanceStorage.TREASURY, valid, false,
                TransactionPolicy.financial("REPAY|" + loan.id + "|" + (automatic ? loan.remaining : "MANUAL"))),
                () -> storage.finance().repay(request, loan.id, actor, valid, automatic ? loan.remaining : null, now));
    }

    public CompletableFuture<BankTransaction> savingsInterest(UUID request, FinanceStorage.InterestDue due,
                                                              BigDecimal rate, BigDecimal cap, BigDecimal minimum,
                                                              long interval, long now) {
        BankAccount a = due.account;
        // This amount only forms the Request for locking and joining. The storage operation
        // receives the account, rate, cap and minimum rather than this value.
        BigDecimal amount = FinanceStorage.interest(a.balance(), rate, cap);
        return financial(new Request(request, a.ownerId(), TransactionType.INTEREST,
                FinanceStorage.TREASURY, a.id(), amount, false,
                TransactionPolicy.financial("INTEREST|" + due.next + "|" + rate + "|" + cap + "|" + interval)),
                () -> storage.finance().interest(request, a, due.next, rate, cap, minimum, interval, now));
    }

    /**
     * Reads the wallet first. Any failure at this stage ends in FAILED rather than a hold, because
     * no wallet change has been tried yet.
     */
    private CompletableFuture<BankTransaction> external(BankTransaction t, EconomyProvider p) {
        return call(() -> p.available() ? p.balanceAsync(t.actor()) :
                Futures.failed(new IllegalStateException("Economy unavailable"))).handle((before, error) -> {
            if (error != null) return storage.finish(t.id(), TransactionState.FAILED,
                    "Balance lookup failed before external call");
            if (before == null || before.signum() < 0) return storage.finish(
                    t.id(), TransactionState.FAILED, "Invalid wallet balance");
            // A deposit moves money out of the wallet, so the wallet must cover it; a wallet of 10
            // with an amount of 25 fails.
            if (t.type() == TransactionType.DEPOSIT && before.compareTo(t.amount()) < 0) {
                return storage.finish(t.id(), TransactionState.FAILED, "Insufficient wallet funds");
            }
            // The pre-call balance is journaled before the wallet is touched, so later
            // reconciliation can compare against it.
            return storage.externalStarted(t.id(), before).thenCompose(v -> apply(t, p, before));
        }).thenCompose(v -> v);
    }

    // Applies the wallet change and verifies it against the balance read back from the provider
    private CompletableFuture<BankTransaction> apply(BankTransaction t, EconomyProvider p, BigDecimal before) {
        // A deposit takes money from the wallet and a withdrawal adds to it: before 100 and amount
        // 30 give 70 for a deposit and 130 for a withdrawal.
        BigDecimal expected = t.type() == TransactionType.DEPOSIT ?
                before.subtract(t.amount()) : before.add(t.amount());
        return call(() -> t.type() == TransactionType.DEPOSIT ?
                p.withdrawAsync(t.actor(), t.amount()) : p.depositAsync(t.actor(), t.amount()))
                .handle((result, error) -> {
                    // An error or timeout leaves the outcome unknown, so the transaction is held
                    // rather than failed or retried.
                    if (error != null) return hold(t,
                            "External call threw or timed out; verify provider ledger before reconciliation");
                    return call(() -> p.balanceAsync(t.actor())).handle((after, checkError) -> {
                        if (checkError != null || after == null) return hold(t, "Cannot verify external balance");
                        // Checked before the delta test, so an explicit rejection with an
                        // unchanged wallet is recorded as FAILED.
                        if (result != null && !result.success() && after.compareTo(before) == 0) {
                            return storage.finish(t.id(), TransactionState.FAILED,
                                    "Provider rejected operation; unchanged wallet verified");
                        }
                        if (after.compareTo(expected) != 0) return hold(t,
                                "Wallet delta mismatch; concurrent external change or partial operation");
                        // The wallet shows exactly the expected change but the provider did not
                        // report success, so the change is undone.
                        if (result == null || !result.success()) {
                            return compensate(t, p, before, expected, "Provider failure after applied wallet delta");
                        }
                        return storage.finish(t.id(), TransactionState.COMPLETED,
                                "External result and wallet delta verified").handle((done, commitError) -> {
                            // When the commit reports an error, the journal is read again. A
                            // record that did reach COMPLETED is returned, an unreadable or
                            // missing one is held without touching the wallet, and in any other
                            // case the wallet change is reversed.
                            if (commitError == null) return CompletableFuture.completedFuture(done);
                            return storage.transaction(t.id()).handle((saved, readError) -> {
                                if (readError != null || !saved.isPresent()) {
                                    return hold(t, "Unknown database commit outcome; compensation withheld");
                                }
                                if (saved.get().state() == TransactionState.COMPLETED) {
                                    return CompletableFuture.completedFuture(saved.get());
                                }
                                return compensate(t, p, before, expected, "Bank commit failed");
                            }).thenCompose(v -> v);
                        }).thenCompose(v -> v);
                    }).thenCompose(v -> v);
                }).thenCompose(v -> v);
    }

    // Reverses an applied wallet change, only if the wallet still holds exactly the applied balance
    private CompletableFuture<BankTransaction> compensate(BankTransaction t, EconomyProvider p,
                                                          BigDecimal before, BigDecimal applied, String why) {
        // applied is the balance apply expected after the change; any other reading means the
        // wallet moved since, so the reversal is withheld. Any error or timeout, including a null
        // balance failing compareTo, ends in a hold.
        return Futures.recover(call(() -> p.balanceAsync(t.actor())).thenCompose(current -> {
            if (current.compareTo(applied) != 0) return hold(t,
                    "Compensation withheld: wallet changed after original operation");
            // Runs the opposite call, for example before 100 with a deposit of 30: the wallet must
            // read 70, gets 30 back, and must then read 100.
            return call(() -> t.type() == TransactionType.DEPOSIT ?
                    p.depositAsync(t.actor(), t.amount()) : p.withdrawAsync(t.actor(), t.amount()))
                    .thenCompose(result -> call(() -> p.balanceAsync(t.actor())).thenCompose(after -> {
                        if (result == null || !result.success() || after.compareTo(before) != 0) {
                            return hold(t, "Compensation failed or could not be verified");
                        }
                        return storage.finish(t.id(), TransactionState.REVERSED, why + "; compensation verified");
                    }));
        }), error -> hold(t, "Compensation outcome unknown: " + why));
    }

    /**
     * Logs, marks the record for reconciliation and returns the stored record; a missing record
     * fails the future with NoSuchElementException. Callers receive a held record as a normal
     * result, not as an error.
     */
    private CompletableFuture<BankTransaction> hold(BankTransaction t, String reason) {
        log.severe("Transaction " + t.id() + " requires reconciliation: " + reason);
        return storage.hold(t.id(), reason)
                .thenCompose(v -> storage.transaction(t.id()).thenApply(saved ->
                        saved.orElseThrow(NoSuchElementException::new)));
    }
}
