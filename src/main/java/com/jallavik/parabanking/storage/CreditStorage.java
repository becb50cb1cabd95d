/*
 * Manages revolving credit lines tied to a card, a reserve account and a checking account used for
 * repayment, storing terms and balances in a credit_lines table. Each public operation runs as one
 * callback on bank.sql and returns a future, while the package-private methods take an already
 * open connection so callers can fold them into their own work. A line starts PENDING from apply,
 * turns ACTIVE on approve, which funds the reserve from the treasury, and then moves through
 * purchases, refunds, billing, payments, waivers and resizes that all rewrite principal, interest
 * and minimum through amounts. The same code records each of these steps in credit_history, and
 * bill can mark a line DELINQUENT until a payment or waiver clears its minimum.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.card.BankCard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static com.jallavik.parabanking.storage.FinancialLedger.key;
import static com.jallavik.parabanking.storage.FinancialLedger.money;

/**
 * Holds no state of its own beyond the storage handle, so every read goes back to the database
 * inside the current callback.
 */
public final class CreditStorage {
    /**
     * Supplies the connection runner, account lookups, pending checks and audit writes that every
     * operation here relies on.
     */
    private final SQLiteStorage bank;

    public CreditStorage(SQLiteStorage bank) { this.bank = bank; }

    /**
     * Reports whether a credit line row exists for this card id; apply uses it to detect a
     * repeated request.
     */
    static boolean exists(java.sql.Connection c, UUID card) throws SQLException {
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT 1 FROM credit_lines WHERE card=?")) {
            p.setString(1, card.toString());
            try (ResultSet r = p.executeQuery()) { return r.next(); }
        }
    }

    /**
     * True while the account is the reserve of a credit line in any state other than CLOSED,
     * letting other storage code refuse to touch it.
     */
    static boolean protectedAccount(java.sql.Connection c, UUID account) throws SQLException {
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT 1 FROM credit_lines WHERE account=? AND status<>'CLOSED'")) {
            p.setString(1, account.toString());
            try (ResultSet r = p.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Loads one credit line as a column-to-string map and throws if it is absent; passing a null
     * owner skips the permission check, which the staff and batch paths rely on.
     */
    java.util.Map<String, String> line(java.sql.Connection c, UUID card, UUID owner) throws SQLException {
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT * FROM credit_lines WHERE card=?")) {
            p.setString(1, card.toString());
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("Credit line not found");
                java.util.Map<String, String> row = FinancialLedger.row(r);
                // The owner comparison is on the string form, so the stored owner column must hold
                // the UUID's canonical text.
                if (owner != null && !owner.toString().equals(row.get("owner"))) { throw new IllegalArgumentException("no-permission"); }
                return row;
            }
        }
    }

    /**
     * Runs line on the storage connection, so a missing line or a foreign owner surfaces as an
     * exceptionally completed future.
     */
    public CompletableFuture<java.util.Map<String, String>> info(UUID card, UUID owner) {
        return bank.sql(c -> line(c, card, owner));
    }

    /**
     * With a null owner every line is listed; otherwise only that owner's lines, capped at 200 and
     * ordered by card id.
     */
    public CompletableFuture<List<java.util.Map<String, String>>> list(UUID owner) {
        return bank.sql(c -> {
            List<java.util.Map<String, String>> out = new ArrayList<>();
            // The same owner value is bound twice so that a null first parameter makes the WHERE
            // clause match every row.
            try (java.sql.PreparedStatement p = c.prepareStatement("SELECT card FROM credit_lines WHERE ? IS NULL OR owner=? ORDER BY card LIMIT 200")) {
                p.setString(1, owner == null ? null : owner.toString());
                p.setString(2, owner == null ? null : owner.toString());
                // Each card is reloaded through line, which repeats the owner check and returns
                // full rows rather than just ids.
                try (ResultSet r = p.executeQuery()) { while (r.next()) out.add(line(c, UUID.fromString(r.getString(1)), owner)); }
            }
            return out;
        });
    }

    /**
     * The request UUID doubles as the new card id and credit line key, which is what makes a
     * retried application idempotent; maximum caps the applicant's non-cancelled cards.
     */
    public CompletableFuture<java.util.Map<String, String>> apply(UUID request, UUID actor,
                                                                  UUID checking, BigDecimal value, int maximum) {
        BigDecimal limit = Money.requirePositive(value);
        return bank.sql(c -> {
            // A repeat of the same request returns the stored line unchanged when checking account
            // and limit match, and otherwise fails rather than creating a second line.
            if (exists(c, request)) {
                java.util.Map<String, String> old = line(c, request, actor);
                // Limits are compared as plain strings, so 100 and 100.00 count as different
                // values and produce a conflict.
                if (old.get("repay_account").equals(checking.toString()) && old.get("credit_limit").equals(limit.toPlainString())) return old;
                throw new IllegalArgumentException("idempotency-conflict");
            }
            BankAccount account = bank.account(c, checking);
            // The repayment account must be the actor's own ACTIVE checking account with nothing
            // pending on it before any rows are written.
            if (account.type() != AccountType.CHECKING || !actor.equals(account.ownerId()) || account.status() != AccountStatus.ACTIVE || bank.pending(c, checking)) throw new IllegalArgumentException("An active owned checking account is required");
            try (java.sql.PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM cards WHERE owner=? AND status<>'CANCELLED'")) {
                p.setString(1, actor.toString());
                // The count covers every card of the owner not in CANCELLED state, including
                // locked and pending credit cards.
                try (ResultSet r = p.executeQuery()) { r.next(); if (r.getInt(1) >= maximum) throw new IllegalArgumentException("card-max"); }
            }
            // The reserve account id is derived from the request id, so a retry after a partial
            // failure refers to the same account.
            UUID reserve = key("credit:" + request);
            FinancialLedger.system(c, reserve, "PB-CREDIT-" + request, null);
            // The card starts LOCKED with its spending limit equal to the requested credit limit;
            // approve later flips it to ACTIVE.
            try (java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO cards(id,account,owner,status,spending_limit,created_at) VALUES(?,?,?,'LOCKED',?,?)")) {
                p.setString(1, request.toString()); p.setString(2, reserve.toString()); p.setString(3, actor.toString());
                p.setString(4, limit.toPlainString()); p.setLong(5, System.currentTimeMillis()); p.executeUpdate();
            }
            // Balances start at zero and status at PENDING; the remaining literal terms are
            // placeholders that approve overwrites.
            try (java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO credit_lines VALUES(?,?,?,?,?,'0.00','0.00','0.00','10.00','25.00',2592000000,604800000,0,0,'0.00','PENDING',0)")) {
                p.setString(1, request.toString()); p.setString(2, actor.toString()); p.setString(3, reserve.toString()); p.setString(4, checking.toString()); p.setString(5, limit.toPlainString()); p.executeUpdate();
            }
            bank.audit(c, actor.toString(), "CREDIT APPLY " + request + " limit=" + limit);
            return line(c, request, actor);
        });
    }

    /**
     * Staff-side activation of a PENDING line: validates the terms up front, then funds the
     * reserve and writes the terms in one callback.
     */
    public CompletableFuture<java.util.Map<String, String>> approve(UUID card, BigDecimal rate,
                                                                    BigDecimal minimumPercent, BigDecimal minimumAmount, long period, long grace,
                                                                    String staff, String reason) {
        Money.requireValid(rate); Money.requirePositive(minimumPercent); Money.requirePositive(minimumAmount);
        // Rate and minimum percent are capped at 100, the billing period must lie between one and
        // ninety days in milliseconds, grace at most thirty days, and the reason must be 1 to 160
        // characters.
        if (rate.signum() < 0 || rate.compareTo(new BigDecimal("100")) > 0 || minimumPercent.compareTo(new BigDecimal("100")) > 0 || period < 86_400_000L || period > 7_776_000_000L || grace < 0 || grace > 2_592_000_000L || reason == null || reason.trim().isEmpty() || reason.length() > 160) throw new IllegalArgumentException("Invalid configured credit terms/reason");
        return bank.sql(c -> {
            java.util.Map<String, String> row = line(c, card, null);
            if (!row.get("status").equals("PENDING")) throw new IllegalArgumentException("Credit approval requires PENDING");
            UUID actor = UUID.fromString(row.get("owner")), account = UUID.fromString(row.get("account")), checking = UUID.fromString(row.get("repay_account"));
            // Approval is refused while the repayment account is not ACTIVE or the treasury has a
            // pending operation.
            if (bank.account(c, checking).status() != AccountStatus.ACTIVE || bank.pending(c, FinanceStorage.TREASURY)) throw new IllegalArgumentException("account-unavailable");
            // Moves the whole credit limit from the treasury into the reserve account under a key
            // derived from the card, so the reserve holds spendable credit.
            FinancialLedger.move(bank, c, key("credit:approval:" + card), actor, FinanceStorage.TREASURY, account, money(row, "credit_limit"), "CREDIT APPROVAL " + card);
            try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET status='ACTIVE',rate=?,minimum_percent=?,minimum_amount=?,period_ms=?,grace_ms=?,next_bill=? WHERE card=?")) {
                p.setString(1, rate.toPlainString()); p.setString(2, minimumPercent.toPlainString()); p.setString(3, minimumAmount.toPlainString());
                // The first bill falls one period after approval; addExact throws instead of
                // wrapping if the sum overflows a long.
                p.setLong(4, period); p.setLong(5, grace); p.setLong(6, Math.addExact(System.currentTimeMillis(), period)); p.setString(7, card.toString()); p.executeUpdate();
            }
            // The card stays LOCKED until this point, so purchases cannot run before the line is
            // ACTIVE.
            try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE cards SET status='ACTIVE' WHERE id=?")) { p.setString(1, card.toString()); p.executeUpdate(); }
            bank.audit(c, staff, "CREDIT APPROVE " + card + " rate-per-cycle=" + rate + " period-ms=" + period + " reason=" + reason); return line(c, card, null);
        });
    }

    /**
     * Outstanding debt is principal plus billed interest; unbilled charges are not part of it.
     */
    private BigDecimal debt(java.util.Map<String, String> row) {
        return money(row, "principal").add(money(row, "interest"));
    }

    /**
     * Single writer for principal, interest and minimum due; it rejects negative values by
     * throwing SQLException and stores the minimum capped at principal plus interest.
     */
    private void amounts(java.sql.Connection c, UUID card, BigDecimal principal, BigDecimal interest, BigDecimal minimum) throws SQLException {
        Money.requireValid(principal); Money.requireValid(interest); Money.requireValid(principal.add(interest));
        if (principal.signum() < 0 || interest.signum() < 0 || minimum.signum() < 0) throw new SQLException("Negative credit debt");
        // When the passed minimum prints as 0.00, due_at is reset to 0 and a DELINQUENT line
        // returns to ACTIVE; any other minimum leaves both untouched.
        try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET principal=?,interest=?,minimum_due=?,due_at=CASE WHEN ?='0.00' THEN 0 ELSE due_at END,status=CASE WHEN status='DELINQUENT' AND ?='0.00' THEN 'ACTIVE' ELSE status END WHERE card=?")) {
            // Example: principal 40.00, interest 5.00 and minimum 60.00 store a minimum due of
            // 45.00.
            p.setString(1, principal.toPlainString()); p.setString(2, interest.toPlainString()); p.setString(3, minimum.min(principal.add(interest)).toPlainString());
            p.setString(4, minimum.toPlainString()); p.setString(5, minimum.toPlainString()); p.setString(6, card.toString()); p.executeUpdate();
        }
    }

    /**
     * Writes one history row whose principal and interest columns are read back from the line, so
     * callers must run it after amounts to record the post-change balances.
     */
    private void history(java.sql.Connection c, UUID receipt, UUID card, String action, BigDecimal amount, String detail) throws SQLException {
        java.util.Map<String, String> row = line(c, card, null);
        try (java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO credit_history VALUES(?,?,?,?,?,?,?,?)")) {
            p.setString(1, receipt.toString()); p.setString(2, card.toString()); p.setString(3, action); p.setString(4, amount.toPlainString());
            p.setString(5, row.get("principal")); p.setString(6, row.get("interest")); p.setLong(7, System.currentTimeMillis()); p.setString(8, detail); p.executeUpdate();
        }
    }

    /**
     * True while any merchant order on this card is RESERVED or CAPTURED, meaning its outcome can
     * still change the debt.
     */
    boolean pendingCard(java.sql.Connection c, UUID card) throws SQLException {
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT 1 FROM merchant_orders WHERE card=? AND state IN ('RESERVED','CAPTURED')")) {
            p.setString(1, card.toString());
            try (ResultSet r = p.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Sums RESERVED order amounts on the card, leaving out the order given as excluded so an order
     * being revalidated is not counted twice.
     */
    private BigDecimal held(java.sql.Connection c, UUID card, UUID excluded) throws SQLException {
        BigDecimal total = new BigDecimal("0.00");
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT amount FROM merchant_orders WHERE card=? AND state='RESERVED' AND id<>?")) {
            // A null excluded binds an empty string, which no order id equals, so every reserved
            // order is counted.
            p.setString(1, card.toString()); p.setString(2, excluded == null ? "" : excluded.toString());
            try (ResultSet r = p.executeQuery()) { while (r.next()) total = total.add(new BigDecimal(r.getString(1))); }
        }
        return total;
    }

    /**
     * Checks that a purchase of amount fits every credit and card rule, throwing
     * IllegalArgumentException with a short code on the first failure.
     */
    void validate(java.sql.Connection c, String merchant, UUID actor, UUID card, BigDecimal amount, boolean receive, UUID excluded) throws SQLException {
        // Only one merchant name is accepted, and any receive (money flowing to the card holder)
        // is refused outright.
        if (!merchant.equals("ParagonCommerce") || receive) throw new IllegalArgumentException("Credit is for Commerce purchases only; no cash, stock or payout route");
        java.util.Map<String, String> row = line(c, card, actor); BankCard physical = bank.merchantCard(c, card);
        // An overdue line is one with a nonzero due_at in the past and a positive minimum still
        // owed; that locks purchases even while its status reads ACTIVE.
        if (!row.get("status").equals("ACTIVE") || physical.status != BankCard.Status.ACTIVE || Long.parseLong(row.get("due_at")) > 0 && Long.parseLong(row.get("due_at")) <= System.currentTimeMillis() && money(row, "minimum_due").signum() > 0) throw new IllegalArgumentException("Credit is locked or overdue");
        // Daily usage is counted per UTC calendar day, combining settled spending with orders
        // still reserved for today.
        BigDecimal daily = bank.merchantSpent(c, card, LocalDate.now(ZoneOffset.UTC).toString());
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT amount FROM merchant_orders WHERE card=? AND state='RESERVED' AND usage_day=? AND id<>?")) {
            p.setString(1, card.toString()); p.setString(2, LocalDate.now(ZoneOffset.UTC).toString()); p.setString(3, excluded == null ? "" : excluded.toString());
            try (ResultSet r = p.executeQuery()) { while (r.next()) daily = daily.add(new BigDecimal(r.getString(1))); }
        }
        // Example: card limit 200.00, 150.00 spent or reserved today, a 60.00 purchase reaches
        // 210.00 and fails with card-limit.
        if (daily.add(amount).compareTo(physical.limit) > 0) throw new IllegalArgumentException("card-limit");
        // Available credit is limit minus debt minus other reserved orders; with limit 1000.00,
        // debt 700.00 and 250.00 held, only 50.00 remains.
        if (money(row, "credit_limit").subtract(debt(row)).subtract(held(c, card, excluded)).compareTo(amount) < 0) throw new IllegalArgumentException("credit-limit");
        if (bank.account(c, UUID.fromString(row.get("repay_account"))).status() != AccountStatus.ACTIVE || bank.account(c, physical.account).status() != AccountStatus.ACTIVE) throw new IllegalArgumentException("account-unavailable");
    }

    /**
     * Applies a settled purchase or its refund to the line's balances and writes the matching
     * history row under a key derived from the order id.
     */
    void charge(java.sql.Connection c, java.util.Map<String, String> order, boolean refund) throws SQLException {
        UUID card = UUID.fromString(order.get("card"));
        java.util.Map<String, String> row = line(c, card, null); BigDecimal amount = new BigDecimal(order.get("amount"));
        BigDecimal principal = money(row, "principal"), interest = money(row, "interest"), minimum = money(row, "minimum_due");
        // A purchase adds to principal and is refused if principal plus interest would exceed the
        // credit limit.
        if (!refund) { principal = principal.add(amount); if (principal.add(interest).compareTo(money(row, "credit_limit")) > 0) throw new IllegalArgumentException("credit-limit"); }
        else {
            // A refund reduces only principal; example: principal 30.00 and a 50.00 refund leave
            // principal 0.00 with 20.00 excess, and the minimum falls by the 30.00 applied.
            BigDecimal reduced = principal.min(amount), excess = amount.subtract(reduced); principal = principal.subtract(reduced);
            minimum = minimum.subtract(reduced).max(new BigDecimal("0.00"));
            // The part of a refund that exceeds principal was already repaid, so it is moved from
            // the reserve account back to the repayment account.
            if (excess.signum() > 0) FinancialLedger.move(bank, c, key("credit:paid-refund:" + order.get("id")), UUID.fromString(row.get("owner")), UUID.fromString(row.get("account")), UUID.fromString(row.get("repay_account")), excess, "CREDIT PAID PURCHASE REFUND " + order.get("id"));
        }
        amounts(c, card, principal, interest, minimum);
        history(c, key("credit:" + (refund ? "refund:" : "charge:") + order.get("id")), card, refund ? "REFUND" : "PURCHASE", amount, order.get("id"));
    }

    /**
     * Lists the actor's ACTIVE lines that could pay for a purchase right now, with their spendable
     * amounts.
     */
    List<java.util.Map<String, String>> options(java.sql.Connection c, UUID actor) throws SQLException {
        List<java.util.Map<String, String>> out = new ArrayList<>();
        try (java.sql.PreparedStatement p = c.prepareStatement("SELECT card FROM credit_lines WHERE owner=? AND status='ACTIVE'")) {
            p.setString(1, actor.toString());
            try (ResultSet r = p.executeQuery()) { while (r.next()) { UUID card = UUID.fromString(r.getString(1));
                // A probe purchase of 0.01 runs through validate; any line failing a rule is
                // skipped by the catch below instead of aborting the list.
                try { validate(c, "ParagonCommerce", actor, card, new BigDecimal("0.01"), false, null); java.util.Map<String, String> row = line(c, card, actor);
                    // Balance shows available credit floored at zero.
                    BigDecimal available = money(row, "credit_limit").subtract(debt(row)).subtract(held(c, card, null)).max(new BigDecimal("0.00"));
                    java.util.Map<String, String> choice = new java.util.LinkedHashMap<>(); choice.put("card", card.toString()); choice.put("account", row.get("account")); choice.put("number", "CREDIT-" + card); choice.put("type", "CREDIT"); choice.put("balance", available.toPlainString());
                    // Remaining is the smaller of available credit and what today's card limit
                    // still allows after spending and reserved orders.
                    choice.put("remaining", available.min(bank.merchantCard(c, card).limit.subtract(bank.merchantSpent(c, card, LocalDate.now(ZoneOffset.UTC).toString())).subtract(held(c, card, null)).max(new BigDecimal("0.00"))).toPlainString()); out.add(choice);
                } catch (IllegalArgumentException ignored) { }
            }}
        }
        return out;
    }

    /**
     * Manual repayment entry point; the receipt id makes retries idempotent.
     */
    public CompletableFuture<java.util.Map<String, String>> pay(UUID receipt, UUID actor, UUID card, BigDecimal value) { return pay(receipt, actor, card, value, false); }
    public CompletableFuture<java.util.Map<String, String>> payAutomatic(UUID receipt, UUID actor, UUID card, BigDecimal value) { return pay(receipt, actor, card, value, true); }
    /**
     * Shared payment path; automatic mode also demands that autopay is on and that the amount
     * equals the current minimum due exactly.
     */
    private CompletableFuture<java.util.Map<String, String>> pay(UUID receipt, UUID actor, UUID card, BigDecimal value, boolean automatic) {
        BigDecimal amount = Money.requirePositive(value);
        return bank.sql(c -> {
            java.util.Map<String, String> row = line(c, card, actor);
            // A receipt already in history returns the current line when card, amount and PAYMENT
            // action all match, and fails as a conflict otherwise.
            try (java.sql.PreparedStatement p = c.prepareStatement("SELECT card,amount,action FROM credit_history WHERE id=?")) { p.setString(1, receipt.toString()); try (ResultSet r = p.executeQuery()) { if (r.next()) { if (!r.getString(1).equals(card.toString()) || !r.getString(2).equals(amount.toPlainString()) || !r.getString(3).equals("PAYMENT")) throw new IllegalArgumentException("idempotency-conflict"); return row; } }}
            // This guards against paying a stale minimum gathered by dueAuto before a later bill
            // or payment changed it.
            if (automatic && (!row.get("auto_pay").equals("1") || amount.compareTo(money(row, "minimum_due")) != 0)) throw new IllegalArgumentException("Autopay consent or minimum changed");
            // Payments need an ACTIVE or DELINQUENT line, no open purchase outcome, and an amount
            // no larger than principal plus interest.
            if (!Arrays.asList("ACTIVE", "DELINQUENT").contains(row.get("status")) || pendingCard(c, card) || amount.compareTo(debt(row)) > 0) throw new IllegalArgumentException("Repayment exceeds debt or purchase outcome is still held");
            UUID checking = UUID.fromString(row.get("repay_account")), reserve = UUID.fromString(row.get("account"));
            // Refusing while either account is busy keeps the two ledger moves below from
            // interleaving with other pending work.
            if (bank.pending(c, checking) || bank.pending(c, FinanceStorage.TREASURY)) throw new IllegalArgumentException("busy");
            BankAccount source = bank.account(c, checking); if (!actor.equals(source.ownerId()) || source.balance().compareTo(amount) < 0) throw new IllegalArgumentException("insufficient-bank");
            // Repayment covers billed interest before principal.
            BigDecimal interestPaid = money(row, "interest").min(amount), principalPaid = amount.subtract(interestPaid);
            // Example: interest 12.00 and a 50.00 payment send 12.00 to the treasury and 38.00 of
            // principal back to the reserve account.
            if (principalPaid.signum() > 0) FinancialLedger.move(bank, c, key("credit:pay-principal:" + receipt), actor, checking, reserve, principalPaid, "CREDIT PRINCIPAL " + card);
            if (interestPaid.signum() > 0) FinancialLedger.move(bank, c, key("credit:pay-interest:" + receipt), actor, checking, FinanceStorage.TREASURY, interestPaid, "CREDIT INTEREST " + card);
            // The minimum falls by the full amount paid and floors at zero; reaching zero clears
            // due_at and any delinquency through amounts.
            amounts(c, card, money(row, "principal").subtract(principalPaid), money(row, "interest").subtract(interestPaid), money(row, "minimum_due").subtract(amount).max(new BigDecimal("0.00")));
            history(c, receipt, card, "PAYMENT", amount, checking.toString()); bank.audit(c, actor.toString(), "CREDIT PAYMENT " + card + " receipt=" + receipt + " amount=" + amount); return line(c, card, actor);
        });
    }

    /**
     * Only ACTIVE or DELINQUENT lines can toggle the flag, stored as 1 or 0, which automatic
     * payments and dueAuto both read.
     */
    public CompletableFuture<Void> autopay(UUID actor, UUID card, boolean enable) {
        return bank.sql(c -> { java.util.Map<String, String> row = line(c, card, actor); if (!Arrays.asList("ACTIVE", "DELINQUENT").contains(row.get("status"))) throw new IllegalArgumentException("Credit is not active"); try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET auto_pay=? WHERE card=?")) { p.setInt(1, enable ? 1 : 0); p.setString(2, card.toString()); p.executeUpdate(); } bank.audit(c, actor.toString(), "CREDIT AUTOPAY " + card + " " + enable); return null; });
    }

    /**
     * Processes up to batch lines that have reached their bill date or whose due date has passed,
     * returning how many were billed.
     */
    public CompletableFuture<Integer> bill(long now, int batch) {
        return bank.sql(c -> {
            int changed = 0; List<UUID> ids = new ArrayList<>();
            // ACTIVE lines past due are picked even before their next bill so that the delinquency
            // check at the end of the loop can reach them.
            try (java.sql.PreparedStatement p = c.prepareStatement("SELECT card FROM credit_lines WHERE status IN ('ACTIVE','DELINQUENT') AND (next_bill<=? OR (status='ACTIVE' AND due_at>0 AND due_at<=?)) ORDER BY next_bill LIMIT ?")) { p.setLong(1, now); p.setLong(2, now); p.setInt(3, batch); try (ResultSet r = p.executeQuery()) { while (r.next()) ids.add(UUID.fromString(r.getString(1))); }}
            for (UUID card : ids) {
                java.util.Map<String, String> row = line(c, card, null); long next = Long.parseLong(row.get("next_bill"));
                // next_bill moves forward by one period per call, so a line several periods behind
                // needs several runs to catch up.
                if (next <= now) {
                    BigDecimal principal = money(row, "principal"), unsettled = new BigDecimal("0.00");
                    try (java.sql.PreparedStatement p = c.prepareStatement("SELECT amount FROM merchant_orders WHERE card=? AND state='CAPTURED'")) { p.setString(1, card.toString()); try (ResultSet r = p.executeQuery()) { while (r.next()) unsettled = unsettled.add(new BigDecimal(r.getString(1))); }}
                    // Interest accrues on principal minus captured but unsettled orders; example:
                    // principal 500.00, 100.00 captured and rate 1.5 give 400 times 1.5 over 100,
                    // a 6.00 charge rounded half up.
                    BigDecimal charge = principal.subtract(unsettled).max(new BigDecimal("0.00")).multiply(new BigDecimal(row.get("rate"))).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP), interest = money(row, "interest").add(charge), total = principal.add(interest); Money.requireValid(total);
                    // The new minimum adds the larger of total times percent (rounded up) and the
                    // fixed minimum amount to any unpaid minimum, capped at total; 506.00 at 10
                    // percent adds 50.60.
                    BigDecimal minimum = total.signum() == 0 ? new BigDecimal("0.00") : money(row, "minimum_due").add(total.multiply(new BigDecimal(row.get("minimum_percent"))).divide(new BigDecimal("100"), 2, RoundingMode.UP).max(money(row, "minimum_amount"))).min(total);
                    // A positive minimum is due grace after the cycle date, but an earlier due
                    // date still owed is kept so carrying a balance cannot push it back.
                    long due = minimum.signum() == 0 ? 0 : Math.addExact(next, Long.parseLong(row.get("grace_ms"))); if (money(row, "minimum_due").signum() > 0 && Long.parseLong(row.get("due_at")) > 0) due = Math.min(due, Long.parseLong(row.get("due_at"))); amounts(c, card, principal, interest, minimum);
                    // The next bill is computed from the stored cycle date rather than now,
                    // keeping cycles on a fixed schedule.
                    try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET next_bill=?,due_at=? WHERE card=?")) { p.setLong(1, Math.addExact(next, Long.parseLong(row.get("period_ms")))); p.setLong(2, due); p.setString(3, card.toString()); p.executeUpdate(); }
                    // The history key combines card and cycle date, giving each billing cycle a
                    // stable receipt id.
                    history(c, key("credit:bill:" + card + ":" + next), card, "BILL", charge, "cycle=" + next); changed++;
                }
                // The line is reloaded so the freshly written due date and minimum decide whether
                // it becomes DELINQUENT.
                row = line(c, card, null); if (Long.parseLong(row.get("due_at")) > 0 && Long.parseLong(row.get("due_at")) <= now && money(row, "minimum_due").signum() > 0) try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET status='DELINQUENT' WHERE card=?")) { p.setString(1, card.toString()); p.executeUpdate(); }
            }
            return changed;
        });
    }

    /**
     * Upserts the time of the latest automatic attempt per card, which dueAuto uses to rotate
     * through candidates.
     */
    public CompletableFuture<Void> markAutoAttempt(UUID card) {
        return bank.sql(c -> { try (java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO credit_auto_attempts VALUES(?,?) ON CONFLICT(card) DO UPDATE SET attempted=excluded.attempted")) { p.setString(1, card.toString()); p.setLong(2, System.currentTimeMillis()); p.executeUpdate(); } return null; });
    }
    /**
     * Picks up to 100 autopay lines with a minimum owed, never-tried cards first, then least
     * recently tried, then earliest due date.
     */
    public CompletableFuture<List<java.util.Map<String, String>>> dueAuto() {
        return bank.sql(c -> {
            List<java.util.Map<String, String>> rows = new ArrayList<>();
            // The minimum check compares stored text, so it depends on amounts writing zero as
            // exactly 0.00.
            try (java.sql.Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT l.* FROM credit_lines l LEFT JOIN credit_auto_attempts a ON a.card=l.card WHERE l.auto_pay=1 AND l.status IN ('ACTIVE','DELINQUENT') AND l.minimum_due<>'0.00' ORDER BY COALESCE(a.attempted,0),l.due_at,l.card LIMIT 100")) { while (r.next()) rows.add(FinancialLedger.row(r)); }
            return rows;
        });
    }

    /**
     * Staff removal of billed interest, made idempotent by the receipt id and recorded with the
     * staff name and reason as detail.
     */
    public CompletableFuture<Void> waive(UUID receipt, UUID card, BigDecimal amount, String staff, String reason) {
        Money.requirePositive(amount);
        // A replay must match card, amount, action and detail exactly; a fresh waiver cannot
        // exceed billed interest and also lowers the minimum due by the amount, floored at zero.
        return bank.sql(c -> { java.util.Map<String, String> row = line(c, card, null); try (java.sql.PreparedStatement p = c.prepareStatement("SELECT * FROM credit_history WHERE id=?")) { p.setString(1, receipt.toString()); try (ResultSet r = p.executeQuery()) { if (r.next()) { if (!r.getString("card").equals(card.toString()) || !r.getString("amount").equals(amount.toPlainString()) || !r.getString("action").equals("INTEREST WAIVED") || !r.getString("detail").equals(staff + ": " + reason)) throw new IllegalArgumentException("idempotency-conflict"); return null; } }} if (amount.compareTo(money(row, "interest")) > 0 || reason == null || reason.trim().isEmpty() || reason.length() > 160) throw new IllegalArgumentException("Only billed interest can be waived with a reason"); amounts(c, card, money(row, "principal"), money(row, "interest").subtract(amount), money(row, "minimum_due").subtract(amount).max(new BigDecimal("0.00"))); history(c, receipt, card, "INTEREST WAIVED", amount, staff + ": " + reason); bank.audit(c, staff, "CREDIT WAIVE " + card + " " + amount + " " + reason); return null; });
    }

    /**
     * Closes a line on the caller's connection; closing an already CLOSED line does nothing, and
     * any debt or open purchase blocks it.
     */
    void close(java.sql.Connection c, UUID card, String staff) throws SQLException {
        java.util.Map<String, String> row = line(c, card, null); if (row.get("status").equals("CLOSED")) return; if (debt(row).signum() > 0 || pendingCard(c, card)) throw new IllegalArgumentException("Repay credit and resolve held purchases before closing");
        // Any balance left in the reserve account goes back to the treasury before the status
        // changes.
        UUID reserve = UUID.fromString(row.get("account")); BigDecimal cash = bank.account(c, reserve).balance(); if (cash.signum() > 0) FinancialLedger.move(bank, c, key("credit:close:" + card), UUID.fromString(row.get("owner")), reserve, FinanceStorage.TREASURY, cash, "CREDIT CLOSE " + card);
        try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET status='CLOSED',auto_pay=0 WHERE card=?")) { p.setString(1, card.toString()); p.executeUpdate(); }
        bank.audit(c, staff, "CREDIT CLOSE " + card);
    }

    /**
     * Staff change of the credit limit, idempotent on the receipt and requiring a reason of 1 to
     * 160 characters.
     */
    public CompletableFuture<java.util.Map<String, String>> resize(UUID receipt, UUID card, BigDecimal value, String staff, String reason) {
        BigDecimal limit = Money.requirePositive(value); if (reason == null || reason.trim().isEmpty() || reason.length() > 160) throw new IllegalArgumentException("A reason is required");
        // The new limit may not fall below current debt, and nothing can change while purchases
        // are open or the treasury is busy.
        return bank.sql(c -> { java.util.Map<String, String> row = line(c, card, null); try (java.sql.PreparedStatement p = c.prepareStatement("SELECT * FROM credit_history WHERE id=?")) { p.setString(1, receipt.toString()); try (ResultSet r = p.executeQuery()) { if (r.next()) { if (!r.getString("card").equals(card.toString()) || !r.getString("action").equals("LIMIT") || !r.getString("amount").equals(limit.toPlainString()) || !r.getString("detail").equals(staff + ": " + reason)) throw new IllegalArgumentException("idempotency-conflict"); return row; } }} if (!Arrays.asList("ACTIVE", "DELINQUENT").contains(row.get("status")) || pendingCard(c, card) || limit.compareTo(debt(row)) < 0 || bank.pending(c, FinanceStorage.TREASURY)) throw new IllegalArgumentException("Resolve held purchases; limit cannot be below debt");
            BigDecimal delta = limit.subtract(money(row, "credit_limit")); UUID reserve = UUID.fromString(row.get("account")), actor = UUID.fromString(row.get("owner"));
            // Example: raising 1000.00 to 1500.00 moves 500.00 from treasury to reserve; lowering
            // moves the difference the other way.
            if (delta.signum() != 0) FinancialLedger.move(bank, c, key("credit:resize:" + receipt), actor, delta.signum() > 0 ? FinanceStorage.TREASURY : reserve, delta.signum() > 0 ? reserve : FinanceStorage.TREASURY, delta.abs(), "CREDIT LIMIT " + card);
            try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE credit_lines SET credit_limit=? WHERE card=?")) { p.setString(1, limit.toPlainString()); p.setString(2, card.toString()); p.executeUpdate(); }
            // The card's spending limit is only lowered to fit the new credit limit and is never
            // raised here.
            BankCard physical = bank.merchantCard(c, card); if (physical.limit.compareTo(limit) > 0) try (java.sql.PreparedStatement p = c.prepareStatement("UPDATE cards SET spending_limit=? WHERE id=?")) { p.setString(1, limit.toPlainString()); p.setString(2, card.toString()); p.executeUpdate(); }
            history(c, receipt, card, "LIMIT", limit, staff + ": " + reason); bank.audit(c, staff, "CREDIT LIMIT " + card + " " + limit + " " + reason); return line(c, card, null); });
    }

    /**
     * Returns the 50 newest history rows for a card after checking that the actor owns the line.
     */
    public CompletableFuture<List<java.util.Map<String, String>>> history(UUID card, UUID actor) {
        return bank.sql(c -> {
            // line is called only for its owner check; its result is discarded.
            line(c, card, actor); List<java.util.Map<String, String>> rows = new ArrayList<>();
            try (java.sql.PreparedStatement p = c.prepareStatement("SELECT * FROM credit_history WHERE card=? ORDER BY ts DESC,id LIMIT 50")) { p.setString(1, card.toString()); try (ResultSet r = p.executeQuery()) { while (r.next()) rows.add(FinancialLedger.row(r)); } }
            return rows;
        });
    }
}
