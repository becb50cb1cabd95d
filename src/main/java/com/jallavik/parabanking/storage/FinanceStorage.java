/*
 * Keeps loans and savings interest in the SQL store behind a SQLiteStorage, with one reserved
 * treasury account on the other side of every money movement. Each public instance method runs its
 * work as a lambda passed to bank.sql and returns the CompletableFuture it gives back. Balance
 * changes go only through journal, which moves the money, writes a completed transaction and a
 * financial_operations row holding the request key, a fingerprint of the request and a reference.
 * replay uses that row so a retried request key returns its earlier result. Loans go from PENDING
 * to ACTIVE or DENIED, then to DEFAULTED or PAID. dueLoans, retry, markDefaults,
 * initializeInterest and dueInterest hand out bounded batches for periodic processing.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.finance.Loan;
import com.jallavik.parabanking.finance.LoanRules;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Its only state is the storage it delegates to, and the package-private constructor means only
 * code in the storage package creates it.
 */
public final class FinanceStorage {
    /**
     * A name-based (type 3) UUID built from a fixed string, so the treasury id is the same on
     * every start and in every database.
     */
    public static final UUID TREASURY = UUID.nameUUIDFromBytes(
            "ParaBanking:Treasury".getBytes(StandardCharsets.UTF_8));
    public static final String TREASURY_NUMBER = "PB-TREASURY";

    private final SQLiteStorage bank;

    FinanceStorage(SQLiteStorage bank) {
        this.bank = bank;
    }

    private static String id(UUID id) {
        return id.toString();
    }

    /**
     * The insert is INSERT OR IGNORE, so calling this again keeps the existing row and its
     * balance. The follow-up read then requires the row at the treasury id to be a SYSTEM account
     * with no owner and the reserved number. If the insert was ignored because of some other
     * conflict and no row exists at that id, r.next() is false and the method throws.
     */
    static void initializeTreasury(Connection c) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT OR IGNORE INTO accounts(id,owner_uuid,account_number,account_type,balance,created_at," +
                        "status,display_name) VALUES(?,NULL,?,'SYSTEM','0.00',?,'ACTIVE','Bank Treasury')")) {
            p.setString(1, id(TREASURY));
            p.setString(2, TREASURY_NUMBER);
            // created_at is only stored when the row is first inserted, because an ignored insert
            // leaves the old value in place.
            p.setLong(3, System.currentTimeMillis());
            p.executeUpdate();
        }

        try (PreparedStatement p = c.prepareStatement(
                "SELECT account_type,owner_uuid,account_number FROM accounts WHERE id=?")) {
            p.setString(1, id(TREASURY));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next() || !r.getString(1).equals("SYSTEM") || r.getString(2) != null ||
                        !r.getString(3).equals(TREASURY_NUMBER)) {
                    throw new SQLException("Reserved treasury account conflict");
                }
            }
        }
    }

    /**
     * Money columns are read as strings into BigDecimal, the same form the writers store with
     * toPlainString. The status text must match a Loan.Status name or valueOf throws. Any nonzero
     * auto_pay means true.
     */
    private Loan map(ResultSet r) throws SQLException {
        return new Loan(UUID.fromString(r.getString("id")), UUID.fromString(r.getString("borrower")),
                UUID.fromString(r.getString("account")), new BigDecimal(r.getString("principal")),
                new BigDecimal(r.getString("rate")), new BigDecimal(r.getString("total")),
                new BigDecimal(r.getString("remaining")), new BigDecimal(r.getString("installment")),
                Loan.Status.valueOf(r.getString("status")), r.getLong("created_at"), r.getLong("approved_at"),
                r.getLong("interval_ms"), r.getLong("next_payment"), r.getLong("default_at"),
                r.getLong("next_retry"), r.getInt("installments"), r.getInt("auto_pay") != 0);
    }

    /**
     * The exception messages act as error codes, and apply matches on "loan-none". A null actor
     * skips the ownership check; approve and forceDefault use this path. A non-null actor only
     * gets through if it is the borrower.
     */
    private Loan loan(Connection c, UUID key, UUID actor) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM loans WHERE id=?")) {
            p.setString(1, id(key));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("loan-none");
                Loan l = map(r);
                if (actor != null && !actor.equals(l.borrower)) throw new IllegalArgumentException("no-permission");
                return l;
            }
        }
    }

    public CompletableFuture<Loan> loan(UUID key, UUID actor) {
        return bank.sql(c -> loan(c, key, actor));
    }

    /**
     * Pages hold 14 rows and start at page 0, so page 3 gives OFFSET 42. Ordering by created_at
     * and then id keeps the order stable when two loans share a timestamp. A null actor lists
     * every borrower's loans.
     */
    public CompletableFuture<List<Loan>> loans(UUID actor, int page) {
        return bank.sql(c -> {
            if (page < 0 || page > 10000) throw new IllegalArgumentException("loan-usage");
            List<Loan> list = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(actor == null
                    ? "SELECT * FROM loans ORDER BY created_at DESC,id DESC LIMIT 14 OFFSET ?"
                    : "SELECT * FROM loans WHERE borrower=? ORDER BY created_at DESC,id DESC LIMIT 14 OFFSET ?")) {
                if (actor != null) p.setString(1, id(actor));
                // The offset's placeholder index moves to 2 only in the filtered query, because
                // that query binds the borrower first.
                p.setInt(actor == null ? 1 : 2, page * 14);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) list.add(map(r));
                }
            }
            return Data.copy(list);
        });
    }

    /**
     * The loan lookup runs first only to check that the loan exists and belongs to the actor, and
     * its result is discarded. Because of this, an unknown loan is reported before a bad page
     * number. Transactions are found through the financial_operations reference, which journal
     * sets to the loan id.
     */
    public CompletableFuture<List<BankTransaction>> loanHistory(UUID key, UUID actor, int page) {
        return bank.sql(c -> {
            loan(c, key, actor);
            if (page < 0 || page > 10000) throw new IllegalArgumentException("loan-usage");
            List<BankTransaction> list = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT t.id FROM transactions t JOIN financial_operations f ON f.tx=t.id " +
                            "WHERE f.reference=? AND t.type IN ('LOAN_DISBURSEMENT','LOAN_PAYMENT') " +
                            "ORDER BY t.created_at DESC,t.id DESC LIMIT 14 OFFSET ?")) {
                p.setString(1, id(key));
                p.setInt(2, page * 14);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        // Each id is read again in full through bank.transaction; an id that no
                        // longer resolves throws NoSuchElementException.
                        list.add(bank.transaction(c, UUID.fromString(r.getString(1)))
                                .orElseThrow(NoSuchElementException::new));
                    }
                }
            }
            return Data.copy(list);
        });
    }

    /**
     * The checks run in this order: rules enabled, the actor owns an ACTIVE CHECKING account, then
     * limits on principal, balance and account age. Every ineligible case throws the same
     * "loan-ineligible" code. excluded keeps the loan being approved from counting against itself.
     */
    private void eligible(Connection c, UUID actor, BankAccount a, BigDecimal principal, BigDecimal total,
                          UUID excluded, LoanRules rules, long now) throws SQLException {
        if (!rules.enabled) throw new IllegalArgumentException("loans-disabled");
        if (!actor.equals(a.ownerId()) || a.type() != AccountType.CHECKING || a.status() != AccountStatus.ACTIVE) {
            throw new IllegalArgumentException("account-unavailable");
        }
        // A clock reading earlier than the account's creation is rejected outright. For example,
        // with minimumAge of one day, an account created 12 hours ago fails.
        if (principal.compareTo(rules.minimum) < 0 || principal.compareTo(rules.maximum) > 0 ||
                a.balance().compareTo(rules.minimumBalance) < 0 || now < a.createdAt().toEpochMilli() ||
                now - a.createdAt().toEpochMilli() < rules.minimumAge) {
            throw new IllegalArgumentException("loan-ineligible");
        }
        int count = 0;
        BigDecimal outstanding = total;
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id,status,remaining FROM loans WHERE borrower=? AND status IN ('PENDING','ACTIVE','DEFAULTED')")) {
            p.setString(1, id(actor));
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    // Any other DEFAULTED loan blocks new credit right away, whatever the limits
                    // are.
                    if (excluded != null && id(excluded).equals(r.getString(1))) continue;
                    if (r.getString(2).equals("DEFAULTED")) throw new IllegalArgumentException("loan-ineligible");
                    count++;
                    outstanding = outstanding.add(new BigDecimal(r.getString(3)));
                }
            }
        }
        // outstanding starts at the new total and adds each open loan's remaining amount. For
        // example, a total of 600 plus 500 still owed against a maximumOutstanding of 1000 gives
        // 1100 and fails. count covers existing loans only, so with maximumConcurrent 2 one open
        // loan passes and two open loans fail.
        if (count >= rules.maximumConcurrent || outstanding.compareTo(rules.maximumOutstanding) > 0) {
            throw new IllegalArgumentException("loan-ineligible");
        }
    }

    /**
     * key is both the new loan's id and the idempotency key. A repeat call with the same account,
     * principal, rate, interval and installment count returns the stored loan unchanged. Any
     * difference throws "idempotency-conflict". compareTo is used, so 100 and 100.00 count as the
     * same principal.
     */
    public CompletableFuture<Loan> apply(UUID key, UUID actor, UUID checking, BigDecimal value,
                                         LoanRules rules, long now) {
        return bank.sql(c -> {
            BigDecimal amount = Money.requirePositive(value);
            BigDecimal total = rules.total(amount);
            Loan existing = null;
            try {
                existing = loan(c, key, actor);
            } catch (IllegalArgumentException e) {
                // Only the "not found" case is swallowed. "no-permission" for a key owned by
                // another borrower still propagates.
                if (!"loan-none".equals(e.getMessage())) throw e;
            }
            if (existing != null) {
                if (existing.account.equals(checking) && existing.principal.compareTo(amount) == 0 &&
                        existing.rate.compareTo(rules.rate) == 0 && existing.interval == rules.interval &&
                        existing.installments == rules.installments) return existing;
                throw new IllegalArgumentException("idempotency-conflict");
            }

            BankAccount a = bank.account(c, checking);
            eligible(c, actor, a, amount, total, null, rules, now);
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO loans(id,borrower,account,principal,rate,total,remaining,installment,status," +
                            "created_at,interval_ms,grace_ms,installments,auto_pay) VALUES(?,?,?,?,?,?,?,?,'PENDING',?,?,?,?,?)")) {
                p.setString(1, id(key));
                p.setString(2, id(actor));
                p.setString(3, id(checking));
                p.setString(4, amount.toPlainString());
                p.setString(5, rules.rate.toPlainString());
                p.setString(6, total.toPlainString());
                // remaining starts equal to total, so a new loan owes its full fixed repayment,
                // principal plus interest from rules.total.
                p.setString(7, total.toPlainString());
                p.setString(8, rules.installment(total).toPlainString());
                p.setLong(9, now);
                p.setLong(10, rules.interval);
                p.setLong(11, rules.grace);
                p.setInt(12, rules.installments);
                p.setInt(13, rules.defaultAutoPay ? 1 : 0);
                p.executeUpdate();
            }
            bank.audit(c, id(actor), "LOAN APPLY " + key + " principal=" + amount + " total=" + total);
            // The row is read back so the caller gets exactly what was stored, with status
            // PENDING.
            return loan(c, key, actor);
        });
    }

    // Returns an already recorded transaction for this key, provided it was made with the same fingerprint.
    Optional<BankTransaction> replay(Connection c, UUID key, String fingerprint) throws SQLException {
        // If no transaction has this key, the result is empty and the caller goes on to perform
        // the operation. If one exists but its fingerprint row is missing or differs, for example
        // the same request id with a different repayment amount, the method throws instead of
        // replaying.
        Optional<BankTransaction> old = bank.transaction(c, key);
        if (old.isPresent()) {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT fingerprint FROM financial_operations WHERE tx=?")) {
                p.setString(1, id(key));
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next() || !fingerprint.equals(r.getString(1))) {
                        throw new IllegalArgumentException("idempotency-conflict");
                    }
                }
            }
        }
        return old;
    }

    /**
     * Both accounts must be distinct and ACTIVE, and neither may have a pending operation
     * according to bank.pending. Otherwise the move is refused as "account-unavailable" or "busy".
     */
    void accountsReady(Connection c, BankAccount from, BankAccount to) throws SQLException {
        if (from.id().equals(to.id())) throw new IllegalArgumentException("self-transfer");
        if (from.status() != AccountStatus.ACTIVE || to.status() != AccountStatus.ACTIVE) {
            throw new IllegalArgumentException("account-unavailable");
        }
        if (bank.pending(c, from.id()) || bank.pending(c, to.id())) throw new IllegalArgumentException("busy");
    }

    /**
     * Absolute balances are computed from the from and to snapshots and then written, so callers
     * must pass accounts freshly loaded on this connection. For example, with the treasury at 1000
     * and checking at 50, disbursing 300 writes 700 and 350. The transaction row records 1000 and
     * 50 as the before values.
     */
    BankTransaction journal(Connection c, UUID key, UUID actor, TransactionType type, BankAccount from,
                             BankAccount to, BigDecimal amount, String fingerprint, String reference,
                             String detail, long now) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT 1 FROM transactions WHERE actor=? AND state='PENDING' AND type IN ('DEPOSIT','WITHDRAWAL')")) {
            p.setString(1, id(actor));
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) throw new IllegalArgumentException("busy");
            }
        }

        Money.requirePositive(amount);
        if (from.balance().compareTo(amount) < 0) throw new IllegalArgumentException("insufficient-bank");
        // The destination's new balance must pass Money.requireValid before anything is written,
        // so a credit cannot push an account past the money limits.
        Money.requireValid(to.balance().add(amount));
        bank.balance(c, from.id(), from.balance().subtract(amount));
        bank.balance(c, to.id(), to.balance().add(amount));

        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO transactions(id,actor,type,source,destination,amount,state,created_at,provider,phase," +
                        "source_before,destination_before,detail) VALUES(?,?,?,?,?,?,'COMPLETED',?,'INTERNAL','SETTLED',?,?,?)")) {
            p.setString(1, id(key));
            p.setString(2, id(actor));
            p.setString(3, type.name());
            p.setString(4, id(from.id()));
            p.setString(5, id(to.id()));
            p.setString(6, amount.toPlainString());
            p.setLong(7, now);
            p.setString(8, from.balance().toPlainString());
            p.setString(9, to.balance().toPlainString());
            p.setString(10, detail);
            p.executeUpdate();
        }
        // This is a positional insert, so the values go in the column order tx, fingerprint,
        // reference. replay reads the fingerprint by tx, and loanHistory filters on reference.
        try (PreparedStatement p = c.prepareStatement("INSERT INTO financial_operations VALUES(?,?,?)")) {
            p.setString(1, id(key));
            p.setString(2, fingerprint);
            p.setString(3, reference);
            p.executeUpdate();
        }
        return bank.transaction(c, key).orElseThrow(NoSuchElementException::new);
    }

    /**
     * request becomes the disbursement transaction's id, and the fingerprint binds it to this loan
     * and this admin. replay runs before the PENDING check, so retrying an approval that already
     * went through returns the original transaction rather than "loan-state".
     */
    public CompletableFuture<BankTransaction> approve(UUID request, UUID loan, String admin,
                                                       LoanRules rules, long now) {
        return bank.sql(c -> {
            Loan l = loan(c, loan, null);
            String fp = "APPROVE|" + loan + "|" + admin;
            Optional<BankTransaction> old = replay(c, request, fp);
            if (old.isPresent()) return old.get();
            if (l.status != Loan.Status.PENDING) throw new IllegalArgumentException("loan-state");

            BankAccount checking = bank.account(c, l.account);
            BankAccount treasury = bank.account(c, TREASURY);
            // Eligibility is checked again at approval time, with the borrower's current balance
            // and other loans. The loan itself is excluded from the count.
            eligible(c, l.borrower, checking, l.principal, l.total, l.id, rules, now);
            accountsReady(c, treasury, checking);
            // Math.addExact throws ArithmeticException rather than letting the due time wrap
            // around. With a 7-day interval and 2-day grace, approving at time T sets next payment
            // and next retry to T+7d and default_at to T+9d.
            long next = Math.addExact(now, l.interval);
            long grace;
            try (PreparedStatement p = c.prepareStatement("SELECT grace_ms FROM loans WHERE id=?")) {
                p.setString(1, id(l.id));
                // The row was just found by loan(), so next() is not checked here.
                try (ResultSet r = p.executeQuery()) { r.next(); grace = r.getLong(1); }
            }
            // The journal runs before the status update, so a failure such as "busy" or
            // "insufficient-bank" throws before the loan is marked ACTIVE.
            BankTransaction t = journal(c, request, l.borrower, TransactionType.LOAN_DISBURSEMENT, treasury, checking,
                    l.principal, fp, id(l.id), "Loan " + l.id + " approved by " + admin +
                            "; fixed total repayment " + l.total, now);
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE loans SET status='ACTIVE',approved_at=?,next_payment=?,default_at=?,next_retry=? WHERE id=?")) {
                p.setLong(1, now);
                p.setLong(2, next);
                p.setLong(3, Math.addExact(next, grace));
                p.setLong(4, next);
                p.setString(5, id(l.id));
                p.executeUpdate();
            }
            bank.audit(c, admin, "LOAN APPROVE " + l.id + " tx=" + request);
            return t;
        });
    }

    /**
     * A null expectedRemaining means a manual or early payment. A non-null value marks an
     * automatic installment, and the fingerprint records which mode and amount were used.
     */
    public CompletableFuture<BankTransaction> repay(UUID request, UUID loan, UUID actor, BigDecimal value,
                                                     BigDecimal expectedRemaining, long now) {
        return bank.sql(c -> {
            BigDecimal amount = Money.requirePositive(value);
            Loan l = loan(c, loan, actor);
            String fp = "REPAY|" + loan + "|" + actor + "|" + amount.toPlainString() + "|" +
                    (expectedRemaining == null ? "MANUAL" : expectedRemaining.toPlainString());
            Optional<BankTransaction> old = replay(c, request, fp);
            if (old.isPresent()) return old.get();
            if (l.status != Loan.Status.ACTIVE && l.status != Loan.Status.DEFAULTED) {
                throw new IllegalArgumentException("loan-state");
            }
            // An automatic payment goes ahead only if auto-pay is still on, the remaining balance
            // is the one the scheduler saw, the due and retry times have passed, and the amount
            // equals l.due(now). A stale scheduler entry therefore gets "busy" and moves no money.
            if (expectedRemaining != null && (!l.autoPay || l.remaining.compareTo(expectedRemaining) != 0 ||
                    now < l.nextPayment || now < l.nextRetry || amount.compareTo(l.due(now)) != 0)) {
                throw new IllegalArgumentException("busy");
            }
            // Payments can never exceed what is owed, so remaining never goes below zero.
            if (amount.compareTo(l.remaining) > 0) throw new IllegalArgumentException("loan-overpay");

            BankAccount checking = bank.account(c, l.account);
            BankAccount treasury = bank.account(c, TREASURY);
            accountsReady(c, checking, treasury);
            BankTransaction t = journal(c, request, actor, TransactionType.LOAN_PAYMENT, checking, treasury,
                    amount, fp, id(l.id), "Loan " + l.id + " " +
                            (expectedRemaining == null ? "manual/early repayment" : "automatic installment"), now);
            BigDecimal remaining = l.remaining.subtract(amount);
            // Next due date follows the number of fully paid installments since approval.
            long paidPeriods = l.total.subtract(remaining)
                    .divideToIntegralValue(l.installment).longValue();
            // Capping the period count at the installment count keeps the due date at the final
            // installment once every period is covered. A fully repaid loan stores 0 here and is set
            // to PAID; that status, not the 0, keeps it out of dueLoans and markDefaults.
            long next = remaining.signum() == 0 ? 0 : Math.addExact(
                    l.approved, Math.multiplyExact(Math.min(paidPeriods + 1, l.installments), l.interval));
            long grace;
            try (PreparedStatement p = c.prepareStatement("SELECT grace_ms FROM loans WHERE id=?")) {
                p.setString(1, id(l.id));
                try (ResultSet r = p.executeQuery()) { r.next(); grace = r.getLong(1); }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE loans SET remaining=?,status=?,next_payment=?,default_at=?,next_retry=? WHERE id=?")) {
                p.setString(1, remaining.toPlainString());
                // A partial payment keeps the current status, so a DEFAULTED loan stays DEFAULTED
                // until it is fully repaid.
                p.setString(2, remaining.signum() == 0 ? "PAID" : l.status.name());
                p.setLong(3, next);
                // next_retry is reset to the new due date, so after any payment auto-pay waits for
                // the next installment and not the old retry time.
                p.setLong(4, next == 0 ? 0 : Math.addExact(next, grace));
                p.setLong(5, next);
                p.setString(6, id(l.id));
                p.executeUpdate();
            }
            bank.audit(c, id(actor), "LOAN PAYMENT " + loan + " tx=" + request + " remaining=" + remaining);
            return t;
        });
    }

    /**
     * The reason must be 1 to 200 characters and not blank. With a non-null actor only the
     * borrower may cancel; a null actor lets staff deny any PENDING loan. The audit entry is
     * credited to staff in both cases.
     */
    public CompletableFuture<Void> deny(UUID loan, UUID actor, String staff, String reason) {
        return bank.sql(c -> {
            if (reason.trim().isEmpty() || reason.length() > 200) throw new IllegalArgumentException("loan-admin-usage");
            Loan l = loan(c, loan, actor);
            if (l.status != Loan.Status.PENDING) throw new IllegalArgumentException("loan-state");
            try (PreparedStatement p = c.prepareStatement("UPDATE loans SET status='DENIED' WHERE id=?")) {
                p.setString(1, id(loan));
                p.executeUpdate();
            }
            bank.audit(c, staff, "LOAN DENY/CANCEL " + loan + " " + reason);
            return null;
        });
    }

    /**
     * Toggling is allowed only on ACTIVE or DEFAULTED loans, and it leaves the due and retry times
     * as they are.
     */
    public CompletableFuture<Void> autoPay(UUID loan, UUID actor, boolean enabled) {
        return bank.sql(c -> {
            Loan l = loan(c, loan, actor);
            if (l.status != Loan.Status.ACTIVE && l.status != Loan.Status.DEFAULTED) {
                throw new IllegalArgumentException("loan-state");
            }
            try (PreparedStatement p = c.prepareStatement("UPDATE loans SET auto_pay=? WHERE id=?")) {
                p.setInt(1, enabled ? 1 : 0);
                p.setString(2, id(loan));
                p.executeUpdate();
            }
            bank.audit(c, id(actor), "LOAN AUTOPAY " + loan + " " + enabled);
            return null;
        });
    }

    /**
     * Only ACTIVE loans are selected, so loans already marked DEFAULTED are not counted again on
     * later runs. Loans set to PAID by repay have default_at 0 but are excluded by their status.
     * The ids are read first, and then each row is updated with one SYSTEM audit entry. The return
     * value is the number of loans marked in this batch.
     */
    public CompletableFuture<Integer> markDefaults(long now, int batch) {
        return bank.sql(c -> {
            int count = 0;
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT id FROM loans WHERE status='ACTIVE' AND default_at<=? LIMIT ?")) {
                p.setLong(1, now);
                p.setInt(2, batch);
                try (ResultSet r = p.executeQuery()) {
                    List<String> ids = new ArrayList<>();
                    while (r.next()) ids.add(r.getString(1));
                    for (String key : ids) {
                        try (PreparedStatement u = c.prepareStatement(
                                "UPDATE loans SET status='DEFAULTED' WHERE id=?")) {
                            u.setString(1, key);
                            u.executeUpdate();
                        }
                        bank.audit(c, "SYSTEM", "LOAN DEFAULT " + key);
                        count++;
                    }
                }
            }
            return count;
        });
    }

    /**
     * Staff may default only an ACTIVE loan. A bad reason also reports "loan-state", the same code
     * as a wrong status.
     */
    public CompletableFuture<Void> forceDefault(UUID loan, String staff, String reason) {
        return bank.sql(c -> {
            Loan l = loan(c, loan, null);
            if (l.status != Loan.Status.ACTIVE || reason.trim().isEmpty() || reason.length() > 200) {
                throw new IllegalArgumentException("loan-state");
            }
            try (PreparedStatement p = c.prepareStatement("UPDATE loans SET status='DEFAULTED' WHERE id=?")) {
                p.setString(1, id(loan));
                p.executeUpdate();
            }
            bank.audit(c, staff, "LOAN DEFAULT " + loan + " " + reason);
            return null;
        });
    }

    /**
     * Oldest retry time comes first, with id as a tie-breaker, so loans that have waited longest
     * are processed first in each batch. repay's automatic mode checks these same conditions again
     * when it runs.
     */
    public CompletableFuture<List<Loan>> dueLoans(long now, int batch) {
        return bank.sql(c -> {
            List<Loan> list = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM loans WHERE status IN ('ACTIVE','DEFAULTED') AND auto_pay=1 AND " +
                            "next_retry<=? AND next_payment<=? ORDER BY next_retry,id LIMIT ?")) {
                p.setLong(1, now); p.setLong(2, now); p.setInt(3, batch);
                try (ResultSet r = p.executeQuery()) { while (r.next()) list.add(map(r)); }
            }
            return Data.copy(list);
        });
    }

    /**
     * The update matches only while next_retry is still at or before now. If another pass has
     * already rescheduled the loan, or it has been paid or closed, nothing changes and no audit is
     * written. For example, now 1000 and delay 300 give next_retry 1300, and dueLoans skips the
     * loan until then.
     */
    public CompletableFuture<Void> retry(UUID loan, long now, long delay, String reason) {
        return bank.sql(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE loans SET next_retry=? WHERE id=? AND status IN ('ACTIVE','DEFAULTED') AND next_retry<=?")) {
                p.setLong(1, Math.addExact(now, delay));
                p.setString(2, id(loan));
                p.setLong(3, now);
                if (p.executeUpdate() > 0) {
                    bank.audit(c, "SYSTEM", "LOAN AUTOPAY FAILED " + loan + " " + reason.substring(0, Math.min(reason.length(), 200)));
                }
            }
            return null;
        });
    }

    /**
     * account and next match the snapshot and due arguments that the instance interest method
     * checks against current data.
     */
    public static final class InterestDue {
        public final BankAccount account;
        public final long next;
        InterestDue(BankAccount account, long next) { this.account = account; this.next = next; }
    }

    /**
     * A next_at of 0 means the account is not yet scheduled, and dueInterest ignores such rows.
     * This gives up to batch of them their first due time of now plus interval.
     */
    public CompletableFuture<Void> initializeInterest(long now, long interval, int batch) {
        return bank.sql(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE interest_schedule SET next_at=? WHERE account IN " +
                            "(SELECT account FROM interest_schedule WHERE next_at=0 LIMIT ?)")) {
                p.setLong(1, Math.addExact(now, interval));
                p.setInt(2, batch);
                p.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Only ACTIVE SAVINGS accounts with a positive due time at or before now are returned,
     * earliest due first. Each account is loaded in full through bank.account.
     */
    public CompletableFuture<List<InterestDue>> dueInterest(long now, int batch) {
        return bank.sql(c -> {
            List<InterestDue> list = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT s.account,s.next_at FROM interest_schedule s JOIN accounts a ON a.id=s.account " +
                            "WHERE s.next_at>0 AND s.next_at<=? AND a.account_type='SAVINGS' AND a.status='ACTIVE' " +
                            "ORDER BY s.next_at,s.account LIMIT ?")) {
                p.setLong(1, now); p.setInt(2, batch);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) list.add(new InterestDue(bank.account(c, UUID.fromString(r.getString(1))), r.getLong(2)));
                }
            }
            return Data.copy(list);
        });
    }

    /**
     * rate is a percentage from 0 to 100 with at most four decimals, and the result is cut down to
     * cents. For example, 1234.56 at 1.5 gives 18.5184, which becomes 18.51; with a cap of 10 it
     * becomes 10.00. It is also limited to Money.MAX minus the balance, so the credit cannot push
     * the account past the maximum.
     */
    public static BigDecimal interest(BigDecimal balance, BigDecimal rate, BigDecimal cap) {
        if (rate.signum() < 0 || rate.compareTo(new BigDecimal("100")) > 0 || rate.scale() > 4 ||
                cap.signum() < 0 || balance.signum() < 0) {
            throw new IllegalArgumentException("Invalid savings interest rules");
        }
        Money.requireValid(balance); Money.requireValid(cap);
        return Money.requireValid(balance.multiply(rate).divide(new BigDecimal("100"), 2, RoundingMode.DOWN)
                .min(cap).min(Money.MAX.subtract(balance)));
    }

    /**
     * interval must lie between one minute and 365 days. The fingerprint ties the request to the
     * account, due period, rate, cap and interval. A retried request with the same id replays
     * before any schedule check.
     */
    public CompletableFuture<BankTransaction> interest(UUID request, BankAccount snapshot, long due,
                                                        BigDecimal rate, BigDecimal cap, BigDecimal minimum,
                                                        long interval, long now) {
        return bank.sql(c -> {
            if (interval < 60000L || interval > 365L * 24L * 60L * 60L * 1000L ||
                    minimum.signum() < 0) throw new IllegalArgumentException("Invalid savings timing");
            Money.requireValid(minimum);
            String fp = "INTEREST|" + snapshot.id() + "|" + due + "|" + rate + "|" + cap + "|" + interval;
            Optional<BankTransaction> old = replay(c, request, fp);
            if (old.isPresent()) return old.get();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT next_at FROM interest_schedule WHERE account=?")) {
                p.setString(1, id(snapshot.id()));
                try (ResultSet r = p.executeQuery()) {
                    // The stored due time must still equal due, be positive and not be in the
                    // future. A second run for a period that has already advanced, with a new
                    // request id, gets "busy".
                    if (!r.next() || r.getLong(1) != due || due <= 0 || due > now)
                        throw new IllegalArgumentException("busy");
                }
            }
            BankAccount savings = bank.account(c, snapshot.id());
            BankAccount treasury = bank.account(c, TREASURY);
            if (savings.type() != AccountType.SAVINGS || savings.ownerId() == null) {
                throw new IllegalArgumentException("invalid-target");
            }
            // A balance change since the snapshot was taken means the caller's view is stale, so
            // the method refuses rather than pay interest on a different balance.
            if (savings.balance().compareTo(snapshot.balance()) != 0) throw new IllegalArgumentException("busy");
            accountsReady(c, treasury, savings);
            BigDecimal amount = savings.balance().compareTo(minimum) < 0 ? new BigDecimal("0.00") :
                    interest(savings.balance(), rate, cap);
            BankTransaction result = null;
            // If the balance is below the minimum, the interest rounds to zero, or the treasury
            // cannot cover it, no transaction is written and null is returned. A retry of that
            // request then finds nothing to replay and fails the due check once the schedule has
            // moved on.
            if (amount.signum() > 0 && treasury.balance().compareTo(amount) >= 0) {
                result = journal(c, request, savings.ownerId(), TransactionType.INTEREST, treasury, savings,
                        amount, fp, id(savings.id()), "Savings interest for persisted period " + due +
                                "; rate=" + rate + "% cap=" + cap, now);
            } else {
                bank.audit(c, "SYSTEM", "SAVINGS INTEREST SKIP " + savings.id() + " period=" + due + " " +
                        (amount.signum() == 0 ? "below minimum/rounded zero" : "unfunded treasury"));
            }
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE interest_schedule SET next_at=? WHERE account=?")) {
                // The next period is measured from now, not from due, so the schedule advances
                // even when interest was skipped. For example, due 1000, now 1500 and interval 600
                // give a next_at of 2100.
                p.setLong(1, Math.addExact(now, interval));
                p.setString(2, id(savings.id()));
                p.executeUpdate();
            }
            return result;
        });
    }
}
