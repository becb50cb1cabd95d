/*
 * Records and advances commerce settlement orders in which a business is paid through an escrow
 * account, with an optional tax share sent to an active SYSTEM account. The reads and writes of
 * each call run inside one callback on the connection that bank.sql supplies. begin writes an
 * INTENT row, creating a per-order escrow account unless the order is paid by card, in which case
 * the merchant pool is used. captured, cancelled, refunded, refundCard and complete then move the
 * row to CAPTURED, VOID, REFUNDED or COMPLETED by checking the bank journal or the matching
 * merchant_orders row. validateEngine checks an engine request against its order, and held reports
 * accounts that open orders still hold.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.business.BusinessRole;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionState;
import com.jallavik.parabanking.transaction.TransactionType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class BusinessSettlementStorage {
    /**
     * Merchant name used to filter merchant_orders rows, to pick the card pool account through
     * MerchantStorage.pool, and to tag every audit entry written here.
     */
    public static final String MERCHANT = "ParagonCommerce";
    private final SQLiteStorage bank;

    public BusinessSettlementStorage(SQLiteStorage bank) { this.bank = bank; }

    /**
     * Name-based UUID built from the order id and a suffix, so the same order and suffix always
     * give the same id. The escrow account, the capture and refund journal ids, and the proceeds
     * and tax transaction ids are all derived this way, so a retry reuses the same ids.
     */
    public static UUID key(UUID order, String suffix) {
        return UUID.nameUUIDFromBytes(("CommerceSettlement:" + order + ":" + suffix)
                .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Maps null to null so that absent optional ids bind as SQL NULL and compare equal to stored
     * NULL columns through Objects.equals.
     */
    private static String id(UUID value) { return value == null ? null : value.toString(); }

    /**
     * Resolves a business to its linked account only while the link row is ACTIVE and the account
     * itself is ACTIVE. If the query returns several rows, only the first is used; a missing link
     * or an inactive account raises IllegalArgumentException.
     */
    private UUID linked(Connection c, UUID business) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT account FROM commerce_business_links WHERE commerce_business=? AND state='ACTIVE'")) {
            p.setString(1, id(business));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("Business linkage is not active");
                UUID account = UUID.fromString(r.getString(1));
                if (bank.account(c, account).status() != AccountStatus.ACTIVE)
                    throw new IllegalArgumentException("account-unavailable");
                return account;
            }
        }
    }

    /**
     * Looks up the actor's membership on the business's linked account. A manage request also
     * needs role.manage(). The returned read-only map holds account, role and the raw daily_limit
     * text.
     */
    public CompletableFuture<Map<String, String>> authorize(UUID business, UUID actor, boolean manage) {
        return bank.sql(c -> {
            UUID account = linked(c, business);
            try (PreparedStatement p = c.prepareStatement("SELECT role,daily_limit FROM business_members WHERE account=? AND member=?")) {
                p.setString(1, id(account)); p.setString(2, id(actor));
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) throw new IllegalArgumentException("no-permission");
                    BusinessRole role = BusinessRole.valueOf(r.getString(1));
                    if (manage && !role.manage()) throw new IllegalArgumentException("no-permission");
                    Map<String, String> out = new LinkedHashMap<>();
                    out.put("account", id(account)); out.put("role", role.name()); out.put("limit", r.getString(2));
                    return Collections.unmodifiableMap(out);
                }
            }
        });
    }

    /**
     * Copies the settlement row into an ordered map. It then adds capture_state and refund_state
     * from the bank journal, using NONE where no transaction exists. An unknown id raises
     * "business-order-none", and begin relies on that message to tell a first call from a retry.
     */
    Map<String, String> order(Connection c, UUID order) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM business_settlements WHERE id=?")) {
            p.setString(1, id(order));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("business-order-none");
                Map<String, String> map = new LinkedHashMap<>();
                for (String column : Arrays.asList("id", "actor", "business", "source_business", "source_account", "recipient", "escrow", "card", "mode", "amount", "tax", "tax_account", "description", "fingerprint", "capture_tx", "refund_tx", "state", "currency"))
                    map.put(column, r.getString(column));
                for (String prefix : Arrays.asList("capture", "refund")) {
                    Optional<BankTransaction> tx = bank.transaction(c, UUID.fromString(map.get(prefix + "_tx")));
                    map.put(prefix + "_state", tx.isEmpty() ? "NONE" : tx.get().state().name());
                }
                // Only CARD orders get merchant_state. A missing merchant order becomes NONE, but
                // a field mismatch, which is an IllegalStateException, still propagates.
                if (map.get("mode").equals("CARD")) {
                    try { map.put("merchant_state", merchantStateDirect(c, order, map)); } catch (IllegalArgumentException missing) {
                        if (!"merchant-order-none".equals(missing.getMessage())) throw missing;
                        map.put("merchant_state", "NONE");
                    }
                }
                return Collections.unmodifiableMap(map);
            }
        }
    }
    public CompletableFuture<Map<String, String>> order(UUID order) { return bank.sql(c -> order(c, order)); }

    public CompletableFuture<Map<String, String>> begin(UUID order, UUID actor, UUID business,
            UUID sourceBusiness, UUID card, BigDecimal value, BigDecimal tax, UUID taxAccount,
            String description, String fingerprint, String currency) {
        // Tax must be zero or more and strictly below the amount, so net proceeds stay positive:
        // with amount 10.00, a tax of 10.00 is rejected and a tax of 9.99 leaves 0.01. Description
        // and currency must be 1 to 200 characters and the fingerprint 64 lowercase hex
        // characters; every failure reports "invalid-amount".
        BigDecimal amount = Money.requirePositive(value);
        BigDecimal fee = Money.requireValid(tax);
        if (fee.signum() < 0 || fee.compareTo(amount) >= 0 || description == null
                || description.isEmpty() || description.length() > 200 || currency == null
                || currency.isEmpty() || currency.length() > 200
                || fingerprint == null || !fingerprint.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("invalid-amount");
        // Card and contract funding are mutually exclusive. A source business means CONTRACT,
        // otherwise a card means CARD, otherwise WALLET.
        if (card != null && sourceBusiness != null) throw new IllegalArgumentException("Invalid funding mode");
        String mode = sourceBusiness != null ? "CONTRACT" : card != null ? "CARD" : "WALLET";
        return bank.sql(c -> {
            // Idempotent replay: if the order already exists, every stored field must equal the
            // request, with amounts compared as toPlainString text rather than numerically. The
            // stored snapshot is then returned without checking links or accounts again. Only
            // "business-order-none" falls through to creation; every other error is rethrown.
            try {
                Map<String, String> old = order(c, order);
                if (!Objects.equals(old.get("actor"), id(actor))
                        || !Objects.equals(old.get("business"), id(business))
                        || !Objects.equals(old.get("source_business"), id(sourceBusiness))
                        || !Objects.equals(old.get("card"), id(card))
                        || !old.get("amount").equals(amount.toPlainString())
                        || !old.get("tax").equals(fee.toPlainString())
                        || !old.get("tax_account").equals(id(taxAccount))
                        || !old.get("description").equals(description)
                        || !old.get("fingerprint").equals(fingerprint)
                        || !old.get("currency").equals(currency))
                    throw new IllegalArgumentException("idempotency-conflict");
                return old;
            } catch (IllegalArgumentException e) { if (!"business-order-none".equals(e.getMessage())) throw e; }
            // Both links are resolved when the order is created and must be ACTIVE. A contract
            // whose source and recipient are the same account is rejected.
            UUID recipient = linked(c, business);
            UUID source = sourceBusiness == null ? null : linked(c, sourceBusiness);
            if (recipient.equals(source)) throw new IllegalArgumentException("self-transfer");
            // Tax goes only to an ACTIVE account of type SYSTEM, and this holds even when the fee
            // is zero.
            BankAccount system = bank.account(c, taxAccount);
            if (system.type() != AccountType.SYSTEM || system.status() != AccountStatus.ACTIVE)
                throw new IllegalArgumentException("Tax account must be an active SYSTEM recipient");
            if (source != null) {
                // For contract funding, the actor must be a member of the paying account with a
                // spend role, and that account must have no pending work according to
                // bank.pending.
                try (PreparedStatement p = c.prepareStatement("SELECT role FROM business_members WHERE account=? AND member=?")) {
                    p.setString(1, id(source)); p.setString(2, id(actor));
                    try (ResultSet r = p.executeQuery()) {
                        if (!r.next() || !BusinessRole.valueOf(r.getString(1)).spend())
                            throw new IllegalArgumentException("no-permission");
                    }
                }
                if (bank.pending(c, source)) throw new IllegalArgumentException("busy");
            }
            // Card orders share the merchant pool as escrow. Every other mode gets its own SYSTEM
            // account, created here with a zero balance and the derived escrow id.
            UUID escrow = mode.equals("CARD") ? MerchantStorage.pool(MERCHANT) : key(order, "escrow");
            if (escrow.equals(taxAccount)) throw new IllegalArgumentException("self-transfer");
            if (!mode.equals("CARD")) try (PreparedStatement p = c.prepareStatement("INSERT INTO accounts(id,owner_uuid,account_number,account_type,balance,created_at,status,display_name) VALUES(?,NULL,?,'SYSTEM','0.00',?,'ACTIVE','Commerce order escrow')")) {
                p.setString(1, id(escrow)); p.setString(2, "PB-COMMERCE-ESCROW-" + order); p.setLong(3, System.currentTimeMillis()); p.executeUpdate();
            }
            // Positional insert, so the values must follow the table's column order: seventeen
            // text values with INTENT fixed between refund_tx and currency, then the creation
            // time. capture_tx and refund_tx are the derived ids that validateEngine later
            // expects.
            try (PreparedStatement p = c.prepareStatement("INSERT INTO business_settlements VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'INTENT',?,?)")) {
                int i = 1;
                for (String item : Arrays.asList(id(order), id(actor), id(business), id(sourceBusiness), id(source), id(recipient), id(escrow), id(card), mode, amount.toPlainString(), fee.toPlainString(), id(taxAccount), description, fingerprint, id(key(order, "capture")), id(key(order, "refund")), currency)) p.setString(i++, item);
                p.setLong(i, System.currentTimeMillis()); p.executeUpdate();
            }
            bank.audit(c, MERCHANT, "BUSINESS ORDER INTENT " + order + " " + mode + " " + fingerprint);
            // Re-reads the row so a new order returns the same map shape, including derived
            // states, as a replay.
            return order(c, order);
        });
    }

    void validateEngine(Connection c, UUID request, UUID actor, TransactionType type, UUID source,
            UUID destination, BigDecimal amount, TransactionPolicy policy) throws SQLException {
        // policy.note carries the order id. The refund modes must use the order's refund_tx and
        // need a CAPTURED order; the other modes must use capture_tx and need an INTENT order.
        // Amounts must match numerically, and no fee, ATM or card may be attached.
        UUID key = UUID.fromString(policy.note);
        Map<String, String> o = order(c, key);
        boolean refund = policy.mode.equals("COMMERCE_REFUND") || policy.mode.equals("COMMERCE_RETURN");
        if (!o.get(refund ? "refund_tx" : "capture_tx").equals(id(request)) || !o.get("actor").equals(id(actor))
                || new BigDecimal(o.get("amount")).compareTo(amount) != 0 || policy.fee.signum() != 0
                || policy.atm != null || policy.card != null) throw new IllegalArgumentException("idempotency-conflict");
        if (!o.get("state").equals(refund ? "CAPTURED" : "INTENT")) throw new IllegalArgumentException("business-order-state");
        // Allowed shapes: COMMERCE_WALLET is a DEPOSIT into a WALLET escrow with no destination.
        // COMMERCE_REFUND is a WITHDRAWAL from that escrow. COMMERCE_RETURN sends a CONTRACT
        // escrow back to the source account. BUSINESS sends the source account into the escrow.
        // Both money-in modes also re-check that the business link is still active.
        if (policy.mode.equals("COMMERCE_WALLET")) {
            if (!o.get("mode").equals("WALLET") || type != TransactionType.DEPOSIT || !o.get("escrow").equals(id(source)) || destination != null) throw new IllegalArgumentException("invalid-target");
            linked(c, UUID.fromString(o.get("business")));
        } else if (policy.mode.equals("COMMERCE_REFUND")) {
            if (!o.get("mode").equals("WALLET") || type != TransactionType.WITHDRAWAL || !o.get("escrow").equals(id(source)) || destination != null) throw new IllegalArgumentException("invalid-target");
        } else if (policy.mode.equals("COMMERCE_RETURN")) {
            if (!o.get("mode").equals("CONTRACT") || type != TransactionType.TRANSFER
                    || !o.get("escrow").equals(id(source)) || !o.get("source_account").equals(id(destination)))
                throw new IllegalArgumentException("invalid-target");
        } else if (policy.mode.equals("BUSINESS")) {
            if (!o.get("mode").equals("CONTRACT") || type != TransactionType.TRANSFER || !o.get("source_account").equals(id(source))
                    || !o.get("escrow").equals(id(destination))) throw new IllegalArgumentException("invalid-target");
            linked(c, UUID.fromString(o.get("business")));
        } else throw new IllegalArgumentException("invalid-target");
    }

    /**
     * True when the account is the escrow of a non-card order in INTENT or CAPTURED, or the paying
     * account of a non-card order still in INTENT. A non-null excluded order is ignored; a null
     * one disables the exclusion through the "? IS NULL" test.
     */
    static boolean held(Connection c, UUID account, UUID excluded) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT 1 FROM business_settlements WHERE mode<>'CARD' AND state IN ('INTENT','CAPTURED') AND (escrow=? OR (source_account=? AND state='INTENT')) AND (? IS NULL OR id<>?)")) {
            p.setString(1, id(account)); p.setString(2, id(account)); p.setString(3, id(excluded)); p.setString(4, id(excluded));
            try (ResultSet r = p.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Overwrites the state without checking the old one, so callers must validate the transition
     * first. Anything other than exactly one updated row raises SQLException.
     */
    private void state(Connection c, UUID key, String state) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("UPDATE business_settlements SET state=? WHERE id=?")) {
            p.setString(1, state); p.setString(2, id(key));
            if (p.executeUpdate() != 1) throw new SQLException("Business receipt disappeared");
        }
    }

    /**
     * Reconciles an INTENT order and returns any other state unchanged. Card orders follow the
     * merchant state, and other modes follow the capture journal: COMPLETED becomes CAPTURED,
     * FAILED or REVERSED becomes VOID. Any other result throws and leaves the order in INTENT.
     */
    public CompletableFuture<Map<String, String>> captured(UUID key) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            if (!o.get("state").equals("INTENT")) return o;
            if (o.get("mode").equals("CARD")) {
                String s = merchantState(c, key);
                if (s.equals("CAPTURED")) state(c, key, "CAPTURED");
                else if (s.equals("VOID")) state(c, key, "VOID");
                else throw new IllegalStateException("Card capture not acknowledged");
            } else {
                BankTransaction t = bank.transaction(c, UUID.fromString(o.get("capture_tx"))).orElseThrow(() -> new IllegalStateException("Capture journal missing"));
                if (t.state() == TransactionState.COMPLETED) state(c, key, "CAPTURED");
                else if (t.state() == TransactionState.FAILED || t.state() == TransactionState.REVERSED) state(c, key, "VOID");
                else throw new IllegalStateException("Capture is pending; requires evidence-based reconciliation");
            }
            return order(c, key);
        });
    }

    // While the order is still awaiting capture, the business link must still be active.
    public CompletableFuture<Map<String, String>> beforeCapture(UUID key) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            // Capture is judged from the journal, and for card orders the merchant state replaces
            // it when a merchant order exists. The link check runs only for an uncaptured INTENT
            // order. The returned map is the snapshot read before the check, and nothing is
            // written.
            boolean captured = o.get("capture_state").equals("COMPLETED");
            if (o.get("mode").equals("CARD")) {
                try { captured = merchantState(c, key).equals("CAPTURED"); } catch (IllegalArgumentException absent) {
                    if (!"merchant-order-none".equals(absent.getMessage())) throw absent;
                }
            }
            if (o.get("state").equals("INTENT") && !captured) linked(c, UUID.fromString(o.get("business")));
            return o;
        });
    }

    /**
     * Reloads the order so the merchant row can be compared against current settlement fields.
     */
    private String merchantState(Connection c, UUID key) throws SQLException { return merchantStateDirect(c, key, order(c, key)); }

    /**
     * Reads the PAY merchant order with the same id. Actor, card, amount and description must
     * match the settlement's stored text exactly, or IllegalStateException is raised; a missing
     * row raises "merchant-order-none".
     */
    private String merchantStateDirect(Connection c, UUID key, Map<String, String> o) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM merchant_orders WHERE id=? AND merchant=? AND direction='PAY'")) {
            p.setString(1, id(key)); p.setString(2, MERCHANT);
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("merchant-order-none");
                for (String field : Arrays.asList("actor", "card", "amount", "description")) if (!Objects.equals(o.get(field), r.getString(field))) throw new IllegalStateException("Merchant receipt mismatch: " + field);
                return r.getString("state");
            }
        }
    }

    /**
     * Voiding repeats safely and is allowed only from INTENT. A card order needs a VOID merchant
     * order or none at all. Other modes need the capture journal to be absent, FAILED or REVERSED,
     * because any other state may already have moved money.
     */
    public CompletableFuture<Map<String, String>> cancelled(UUID key) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            if (o.get("state").equals("VOID")) return o;
            if (!o.get("state").equals("INTENT")) throw new IllegalArgumentException("business-order-state");
            if (o.get("mode").equals("CARD")) {
                try { if (!merchantState(c, key).equals("VOID")) throw new IllegalStateException("Card reservation not voided"); } catch (IllegalArgumentException e) { if (!"merchant-order-none".equals(e.getMessage())) throw e; }
            } else {
                Optional<BankTransaction> t = bank.transaction(c, UUID.fromString(o.get("capture_tx")));
                if (t.isPresent() && t.get().state() != TransactionState.FAILED && t.get().state() != TransactionState.REVERSED)
                    throw new IllegalStateException("Capture may have moved money; cannot cancel");
            }
            state(c, key, "VOID"); return order(c, key);
        });
    }

    /**
     * Actively refunds a card order through MerchantStorage on the same connection, only when both
     * the settlement and the merchant order are CAPTURED. A call after REFUNDED returns the stored
     * order without refunding again.
     */
    public CompletableFuture<Map<String, String>> refundCard(UUID key, String reason) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            if (o.get("state").equals("REFUNDED")) return o;
            if (!o.get("mode").equals("CARD") || !o.get("state").equals("CAPTURED") || !merchantState(c, key).equals("CAPTURED")) throw new IllegalArgumentException("business-order-state");
            new MerchantStorage(bank).refund(c, MERCHANT, key, reason); state(c, key, "REFUNDED");
            bank.audit(c, MERCHANT, "BUSINESS REFUND " + key + " " + reason); return order(c, key);
        });
    }

    /**
     * Only records a refund already made elsewhere: a card order needs the merchant order
     * REFUNDED, and other modes need a COMPLETED refund_tx journal entry. Otherwise it throws and
     * the order stays CAPTURED.
     */
    public CompletableFuture<Map<String, String>> refunded(UUID key, String reason) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            if (o.get("state").equals("REFUNDED")) return o;
            if (!o.get("state").equals("CAPTURED")) throw new IllegalArgumentException("business-order-state");
            if (o.get("mode").equals("CARD")) { if (!merchantState(c, key).equals("REFUNDED")) throw new IllegalStateException("Card refund not acknowledged"); }
            else if (bank.transaction(c, UUID.fromString(o.get("refund_tx"))).orElseThrow(() -> new IllegalStateException("Refund journal missing")).state() != TransactionState.COMPLETED) throw new IllegalStateException("Refund is unacknowledged; keep held");
            state(c, key, "REFUNDED"); bank.audit(c, MERCHANT, "BUSINESS REFUND " + key + " " + reason); return order(c, key);
        });
    }

    public CompletableFuture<Map<String, String>> complete(UUID key) {
        return bank.sql(c -> {
            Map<String, String> o = order(c, key);
            if (o.get("state").equals("COMPLETED")) return o;
            if (!o.get("state").equals("CAPTURED")) throw new IllegalArgumentException("business-order-state");
            // The business must still link to the same account recorded at creation, so a relinked
            // business cannot redirect the payout.
            UUID recipient = linked(c, UUID.fromString(o.get("business")));
            if (!id(recipient).equals(o.get("recipient"))) throw new IllegalStateException("Business account mapping changed");
            UUID escrow = UUID.fromString(o.get("escrow")), taxAccount = UUID.fromString(o.get("tax_account"));
            BigDecimal gross = new BigDecimal(o.get("amount")), fee = new BigDecimal(o.get("tax"));
            if (o.get("mode").equals("CARD") && !merchantState(c, key).equals("CAPTURED")) throw new IllegalStateException("Card escrow capture state changed");
            // Any pending work on the escrow, the recipient, or the tax account when tax is due
            // aborts with "busy" before any balance changes.
            if (bank.merchantBankPending(c, escrow) || bank.pending(c, recipient) || (fee.signum() > 0 && bank.pending(c, taxAccount))) throw new IllegalArgumentException("busy");
            // Splits the gross: for gross 100.00 and tax 7.50, 92.50 goes from escrow to the
            // recipient and 7.50 goes to the tax account. The tax move is skipped when tax is
            // zero.
            move(c, key, "proceeds", escrow, recipient, gross.subtract(fee), UUID.fromString(o.get("actor")), o.get("description"));
            if (fee.signum() > 0) move(c, key, "tax", escrow, taxAccount, fee, UUID.fromString(o.get("actor")), o.get("description"));
            // The card merchant order must still be CAPTURED for this conditional update to hit
            // one row. Zero rows raises SQLException instead of marking the settlement COMPLETED.
            if (o.get("mode").equals("CARD")) try (PreparedStatement p = c.prepareStatement("UPDATE merchant_orders SET state='COMPLETED',updated_at=? WHERE id=? AND merchant=? AND state='CAPTURED'")) {
                p.setLong(1, System.currentTimeMillis()); p.setString(2, id(key)); p.setString(3, MERCHANT); if (p.executeUpdate() != 1) throw new SQLException("Card escrow conflict");
            }
            state(c, key, "COMPLETED");
            bank.audit(c, MERCHANT, "BUSINESS SETTLED " + key + " gross=" + gross + " tax=" + fee + " recipient=" + recipient);
            return order(c, key);
        });
    }

    private void move(Connection c, UUID order, String part, UUID source, UUID destination,
            BigDecimal amount, UUID actor, String description) throws SQLException {
        // Moves money directly between two ACTIVE accounts. The source balance must cover the
        // amount, so 92.50 out of a balance of 90.00 fails with "account-unavailable".
        if (source.equals(destination)) throw new IllegalArgumentException("self-transfer");
        Money.requirePositive(amount);
        BankAccount a = bank.account(c, source), b = bank.account(c, destination);
        if (a.status() != AccountStatus.ACTIVE || b.status() != AccountStatus.ACTIVE || a.balance().compareTo(amount) < 0)
            throw new IllegalArgumentException("account-unavailable");
        // Both new balances come from the values read above, so the two writes rely on nothing
        // changing these accounts in between within this connection's work.
        bank.balance(c, source, a.balance().subtract(amount));
        bank.balance(c, destination, b.balance().add(amount));
        // Writes a COMPLETED MERCHANT_PAYMENT journal row keyed by key(order, part) and stores
        // both balances from before the move, so the proceeds and tax legs of one order each have
        // a fixed id.
        try (PreparedStatement p = c.prepareStatement("INSERT INTO transactions(id,actor,type,source,destination,amount,state,created_at,provider,phase,source_before,destination_before,detail) VALUES(?,?,'MERCHANT_PAYMENT',?,?,?,'COMPLETED',?,'INTERNAL','SETTLED',?,?,?)")) {
            p.setString(1, id(key(order, part))); p.setString(2, id(actor)); p.setString(3, id(source)); p.setString(4, id(destination)); p.setString(5, amount.toPlainString()); p.setLong(6, System.currentTimeMillis()); p.setString(7, a.balance().toPlainString()); p.setString(8, b.balance().toPlainString()); p.setString(9, "Commerce " + part + " order=" + order + " " + description); p.executeUpdate();
        }
    }
}
