/*
 * Links a commerce business to a fresh BUSINESS bank account through a two-step cutover stored in
 * commerce_business_links. target only checks whether an account qualifies. prepare records the
 * link as PREPARED, replaces the account's membership with the parsed snapshot, sets its opening
 * balance, locks the account, and writes an ADMIN_ADJUSTMENT transaction, a context row and an
 * audit entry. activate later moves the link to ACTIVE and unlocks the account, but only if the
 * account's status and balance are unchanged. All database work runs inside bank.sql callbacks,
 * and each public method reads the link through find, keyed by the business UUID.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.transaction.TransactionPolicy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class CommerceLinkStorage {
    /**
     * Shared storage that supplies the SQL executor, account lookups, pending checks, balance
     * writes and audit logging.
     */
    private final SQLiteStorage bank;

    public CommerceLinkStorage(SQLiteStorage bank) {
        this.bank = bank;
    }

    /**
     * Runs validateTarget and writes nothing; if no exception is thrown, it echoes the account and
     * owner IDs back as an unmodifiable map in insertion order.
     */
    public CompletableFuture<Map<String, String>> target(UUID account, UUID owner) {
        return bank.sql(c -> {
            validateTarget(c, account, owner);
            Map<String, String> result = new LinkedHashMap<>();
            result.put("account", account.toString());
            result.put("owner", owner.toString());
            return Collections.unmodifiableMap(result);
        });
    }

    /**
     * Throws IllegalArgumentException unless the account is a BUSINESS account of this owner that
     * is ACTIVE, has a zero balance and nothing pending, has no transaction history and no link
     * row, and has exactly one membership row: the owner as OWNER.
     */
    private void validateTarget(Connection c, UUID account, UUID owner)
            throws SQLException {
        var a = bank.account(c, account);
        if (a.type() != AccountType.BUSINESS
                || !owner.equals(a.ownerId())
                || a.status() != AccountStatus.ACTIVE
                || a.balance().signum() != 0
                || bank.pending(c, account)) {
            throw new IllegalArgumentException("Target must be an active empty BUSINESS account with the same owner");
        }
        // A single row from any of the three UNION ALL branches rejects the account: a transaction
        // touching it, any member other than the owner-as-OWNER, or an existing link. The owner
        // binds the fourth placeholder and the account ID binds the rest.
        try (PreparedStatement p = c.prepareStatement(
                "SELECT 1 FROM transactions WHERE source=? OR destination=? UNION ALL "
                        + "SELECT 1 FROM business_members WHERE account=? AND (member<>? OR role<>'OWNER') UNION ALL "
                        + "SELECT 1 FROM commerce_business_links WHERE account=?")) {
            p.setString(1, account.toString());
            p.setString(2, account.toString());
            p.setString(3, account.toString());
            p.setString(4, owner.toString());
            p.setString(5, account.toString());
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) {
                    throw new IllegalArgumentException("Use a fresh business account, not a previously used, linked or shared account");
                }
            }
        }
        // The previous query rejects extra members but not a missing one, so this count confirms
        // that exactly one owner row with the OWNER role exists.
        try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM business_members WHERE account=? AND member=? AND role='OWNER'")) {
            p.setString(1, account.toString());
            p.setString(2, owner.toString());
            try (ResultSet r = p.executeQuery()) {
                r.next();
                if (r.getInt(1) != 1) {
                    throw new IllegalArgumentException("Target owner membership is invalid");
                }
            }
        }
    }

    /**
     * Validates the arguments synchronously before touching the database. Inside the bank.sql
     * callback it then either replays an earlier identical prepare or performs the full cutover
     * setup, and in both cases returns the stored link row.
     */
    public CompletableFuture<Map<String, String>> prepare(UUID migration, UUID business,
                                                          UUID account, UUID owner,
                                                          BigDecimal opening, String members,
                                                          String fingerprint, String administrator,
                                                          String reason) {
        Objects.requireNonNull(migration);
        Objects.requireNonNull(business);
        Objects.requireNonNull(account);
        Objects.requireNonNull(owner);
        BigDecimal amount = Money.requireValid(opening);
        // The opening balance may be zero, the fingerprint must be exactly 64 lowercase hex
        // characters, and the reason must be non-blank and at most 160 characters.
        if (amount.signum() < 0 || fingerprint == null
                || !fingerprint.matches("[a-f0-9]{64}") || reason == null
                || reason.trim().isEmpty() || reason.length() > 160) {
            throw new IllegalArgumentException("invalid-target");
        }
        // Parsing runs before the SQL call, so a malformed snapshot throws directly from prepare
        // with no database access.
        Map<UUID, String[]> roles = parseMembers(members, owner);
        return bank.sql(c -> {
            // Idempotency is keyed by business. A repeat with the same migration, account,
            // fingerprint, members text and plain amount returns the stored row; any difference is
            // a conflict. The members text is compared raw, so listing the same members in another
            // order conflicts.
            Map<String, String> old = find(c, business);
            if (!old.isEmpty()) {
                if (migration.toString().equals(old.get("migration"))
                        && account.toString().equals(old.get("account"))
                        && fingerprint.equals(old.get("fingerprint"))
                        && members.equals(old.get("members"))
                        && amount.toPlainString().equals(old.get("opening_balance"))) {
                    return old;
                }
                throw new IllegalArgumentException("idempotency-conflict");
            }
            // Target validation runs only for new links, because after a successful prepare the
            // account is locked, funded and linked and would fail it.
            validateTarget(c, account, owner);
            // Values are positional with no column list, so they must follow the table's declared
            // column order; the state column is fixed to PREPARED.
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO commerce_business_links VALUES(?,?,?,?,?,?,'PREPARED',?,?,?)")) {
                p.setString(1, migration.toString());
                p.setString(2, business.toString());
                p.setString(3, account.toString());
                p.setString(4, fingerprint);
                p.setString(5, amount.toPlainString());
                p.setString(6, members);
                p.setString(7, administrator);
                p.setString(8, reason);
                p.setLong(9, System.currentTimeMillis());
                p.executeUpdate();
            }
            // Removes the owner row that validateTarget required, then inserts every parsed member
            // in UUID order from the TreeMap, storing each role and its limit as a plain string.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM business_members WHERE account=?")) {
                p.setString(1, account.toString());
                p.executeUpdate();
            }
            for (var e : roles.entrySet()) {
                try (PreparedStatement p = c.prepareStatement("INSERT INTO business_members VALUES(?,?,?,?)")) {
                    p.setString(1, account.toString());
                    p.setString(2, e.getKey().toString());
                    p.setString(3, e.getValue()[0]);
                    p.setString(4, e.getValue()[1]);
                    p.executeUpdate();
                }
            }
            // The opening amount is written straight into the balance, and the account is then
            // locked so it stays unusable until activate.
            bank.balance(c, account, amount);
            try (PreparedStatement p = c.prepareStatement("UPDATE accounts SET status='LOCKED' WHERE id=?")) {
                p.setString(1, account.toString());
                p.executeUpdate();
            }
            // The note keeps at most 150 characters of the reason after the business prefix.
            String note = "Link " + business + "; " + reason.substring(0, Math.min(150, reason.length()));
            var policy = TransactionPolicy.admin("ADD", administrator, note);
            // The migration UUID doubles as the transaction ID, and source_before is '0.00'
            // because validateTarget required a zero balance.
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO transactions(id,actor,type,source,amount,state,created_at,provider,phase,source_before,detail) VALUES(?,?,'ADMIN_ADJUSTMENT',?,?,'COMPLETED',?,'COMMERCE_LEDGER_CONVERSION','SETTLED','0.00',?)")) {
                p.setString(1, migration.toString());
                p.setString(2, owner.toString());
                p.setString(3, account.toString());
                p.setString(4, amount.toPlainString());
                p.setLong(5, System.currentTimeMillis());
                p.setString(6, note);
                p.executeUpdate();
            }
            // Ties the adjustment to the admin policy's fingerprint and to the current UTC date as
            // its usage day.
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO transaction_contexts(tx,fingerprint,mode,fee,admin,note,usage_day) VALUES(?,?,'ADD','0.00',?,?,?)")) {
                p.setString(1, migration.toString());
                p.setString(2, policy.fingerprint());
                p.setString(3, administrator);
                p.setString(4, note);
                p.setString(5, LocalDate.now(ZoneOffset.UTC).toString());
                p.executeUpdate();
            }
            bank.audit(c, administrator, "COMMERCE PREPARE " + migration
                    + " business=" + business + " account=" + account + " retired=" + amount
                    + " fingerprint=" + fingerprint + " roles=" + members + " reason=" + reason);
            // Re-reads the inserted row so the caller gets the same map shape as on the replay
            // path.
            return find(c, business);
        });
    }

    /**
     * Parses comma-separated entries of the form id=ROLE:limit; for example
     * "<id1>=OWNER:0,<id2>=VIEWER:0" yields two entries keyed by UUID in sorted order, each
     * holding its role and its limit as a plain string.
     */
    private static Map<UUID, String[]> parseMembers(String text, UUID owner) {
        if (text == null || text.length() > 10000) {
            throw new IllegalArgumentException("Invalid membership snapshot");
        }
        Map<UUID, String[]> result = new TreeMap<>();
        int owners = 0;
        // The -1 limit keeps empty segments, so an empty string or a trailing comma produces a row
        // that fails the two-part check.
        for (String row : text.split(",", -1)) {
            String[] parts = row.split("=", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid member");
            }
            // Malformed UUID or number text throws an IllegalArgumentException subtype from
            // UUID.fromString or the BigDecimal constructor.
            UUID id = UUID.fromString(parts[0]);
            String[] fields = parts[1].split(":", -1);
            if (fields.length != 2 || !Arrays.asList("OWNER", "MANAGER", "VIEWER").contains(fields[0])) {
                throw new IllegalArgumentException("Invalid role");
            }
            BigDecimal limit = Money.requireValid(new BigDecimal(fields[1]));
            // Limits must be non-negative, and VIEWER limits must be exactly zero; && binds
            // tighter than || here.
            if (limit.signum() < 0 || fields[0].equals("VIEWER") && limit.signum() != 0) {
                throw new IllegalArgumentException("Invalid limit");
            }
            // Exactly one OWNER entry is allowed, and it must be the account's owner.
            if (fields[0].equals("OWNER")) {
                owners++;
                if (!id.equals(owner)) {
                    throw new IllegalArgumentException("Owner mismatch");
                }
            }
            if (result.put(id, new String[]{fields[0], limit.toPlainString()}) != null) {
                throw new IllegalArgumentException("Duplicate member");
            }
        }
        // The 100-member cap is checked on the whole snapshot after the loop, while the
        // 10000-character cap bounds the parsing work beforehand.
        if (owners != 1 || result.size() > 100) {
            throw new IllegalArgumentException("Invalid owner/member count");
        }
        return result;
    }

    /**
     * Second step of the cutover: requires an existing link with a matching migration and
     * fingerprint. A link that is already ACTIVE is returned unchanged, so repeat calls give the
     * same result.
     */
    public CompletableFuture<Map<String, String>> activate(UUID business, UUID migration,
                                                           String fingerprint, String administrator) {
        return bank.sql(c -> {
            var link = find(c, business);
            if (link.isEmpty() || !migration.toString().equals(link.get("migration"))
                    || !Objects.equals(fingerprint, link.get("fingerprint"))) {
                throw new IllegalArgumentException("idempotency-conflict");
            }
            if (link.get("state").equals("ACTIVE")) {
                return link;
            }
            UUID account = UUID.fromString(link.get("account"));
            var a = bank.account(c, account);
            // Refuses to activate if the account is no longer LOCKED or its balance differs from
            // the recorded opening balance; compareTo is used, so 5.0 equals 5.00.
            if (a.status() != AccountStatus.LOCKED || a.balance()
                    .compareTo(new BigDecimal(link.get("opening_balance"))) != 0) {
                throw new IllegalStateException("Cutover account changed; hold for investigation");
            }
            // The state guard lets PREPARED become ACTIVE only once; zero updated rows means the
            // row was no longer PREPARED.
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE commerce_business_links SET state='ACTIVE' WHERE migration=? AND state='PREPARED'")) {
                p.setString(1, migration.toString());
                if (p.executeUpdate() != 1) {
                    throw new IllegalStateException("Cutover state conflict");
                }
            }
            try (PreparedStatement p = c.prepareStatement("UPDATE accounts SET status='ACTIVE' WHERE id=?")) {
                p.setString(1, account.toString());
                p.executeUpdate();
            }
            bank.audit(c, administrator, "COMMERCE ACTIVATE " + migration + " retired Commerce ledger acknowledged");
            return find(c, business);
        });
    }

    /**
     * Returns the link row enriched with the account's current balance, status and owner, or an
     * empty map when the business has no link.
     */
    public CompletableFuture<Map<String, String>> view(UUID business) {
        return bank.sql(c -> {
            Map<String, String> data = new LinkedHashMap<>(find(c, business));
            if (!data.isEmpty()) {
                var a = bank.account(c, UUID.fromString(data.get("account")));
                data.put("balance", a.balance().toPlainString());
                data.put("status", a.status().name());
                data.put("owner", a.ownerId().toString());
            }
            return Collections.unmodifiableMap(data);
        });
    }

    /**
     * Reads at most one link row by business and copies seven named columns; an empty map means no
     * link, which prepare, activate and view each test.
     */
    private static Map<String, String> find(Connection c, UUID business) throws SQLException {
        Map<String, String> result = new LinkedHashMap<>();
        try (PreparedStatement p = c.prepareStatement(
                "SELECT * FROM commerce_business_links WHERE commerce_business=?")) {
            p.setString(1, business.toString());
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) {
                    for (String key : Arrays.asList("migration", "commerce_business",
                            "account", "fingerprint", "opening_balance", "members", "state")) {
                        result.put(key, r.getString(key));
                    }
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
