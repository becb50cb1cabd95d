/*
 * Stores scheduled payments and per-owner notices in the database reached through SQLiteStorage,
 * with each public method running its SQL inside bank.sql and returning a future. create validates
 * the terms, treats a repeated key as an idempotent retry, authorizes the actor against the source
 * account and inserts an ACTIVE row. due lists active rows whose next_at has passed. settle and
 * failed take a previously read snapshot and recheck it against the current row, so a stale run is
 * rejected or ignored. settle journals the payment under an id derived from the schedule id and
 * nextAt, letting a repeat of the same run return the earlier transaction. state pauses, resumes
 * or cancels, and stats reports row counts and balances.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.automation.ScheduledPayment;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class AutomationStorage {
    /**
     * Supplies the connection wrapper, account lookup, audit log and finance helpers that every
     * method here relies on.
     */
    private final SQLiteStorage bank;

    AutomationStorage(SQLiteStorage bank) {
        this.bank = bank;
    }

    private static String id(UUID value) {
        return value.toString();
    }

    /**
     * Amount is stored as plain decimal text and parsed back into BigDecimal, so no precision is
     * lost; an unknown kind or state name makes valueOf throw IllegalArgumentException.
     */
    private ScheduledPayment map(ResultSet r) throws SQLException {
        return new ScheduledPayment(UUID.fromString(r.getString("id")), UUID.fromString(r.getString("owner")),
                UUID.fromString(r.getString("source")), UUID.fromString(r.getString("destination")),
                ScheduledPayment.Kind.valueOf(r.getString("kind")), new BigDecimal(r.getString("amount")),
                r.getLong("interval_ms"),
                r.getLong("next_at"), r.getInt("remaining"), ScheduledPayment.State.valueOf(r.getString("state")),
                r.getInt("failures"),
                r.getString("last_error"), r.getLong("created_at"));
    }

    /**
     * A null actor skips the owner check; a non-null actor who does not own the schedule gets
     * no-permission, and a missing row gets schedule-none.
     */
    private ScheduledPayment get(Connection c, UUID key, UUID actor) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM schedules WHERE id=?")) {
            p.setString(1, id(key));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next())
                    throw new IllegalArgumentException("schedule-none");
                ScheduledPayment s = map(r);
                if (actor != null && !actor.equals(s.owner))
                    throw new IllegalArgumentException("no-permission");
                return s;
            }
        }
    }

    public CompletableFuture<ScheduledPayment> get(UUID key, UUID actor) {
        return bank.sql(c -> get(c, key, actor));
    }

    /**
     * A business source requires the actor to be listed as OWNER in business_members; any other
     * source must be the actor's own checking or savings account, so other account types are
     * refused even when the actor owns them.
     */
    private void authorize(Connection c, UUID actor, BankAccount source) throws SQLException {
        if (source.type() == AccountType.BUSINESS) {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT 1 FROM business_members WHERE account=? AND member=? AND role='OWNER'")) {
                p.setString(1, id(source.id()));
                p.setString(2, id(actor));
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next())
                        throw new IllegalArgumentException("no-permission");
                }
            }
        } else if (!actor.equals(source.ownerId())
                || (source.type() != AccountType.CHECKING && source.type() != AccountType.SAVINGS))
            throw new IllegalArgumentException("no-permission");
    }

    /**
     * Interval is in milliseconds, from 60 000 (one minute) to 31 536 000 000 (365 days); count
     * may be 0 up to 10 000.
     */
    public static void terms(BigDecimal value, long interval, int count) {
        Money.requirePositive(value);
        if (interval < 60_000L || interval > 31_536_000_000L || count < 0 || count > 10_000)
            throw new IllegalArgumentException("schedule-usage");
    }

    public CompletableFuture<ScheduledPayment> create(UUID key, UUID actor, UUID source, UUID destination,
            ScheduledPayment.Kind kind, BigDecimal value, long interval, int count, long now, int maximum) {
        return bank.sql(c -> {
            BigDecimal amount = Money.requirePositive(value);
            terms(amount, interval, count);
            if (maximum < 1 || maximum > 100)
                throw new IllegalArgumentException("schedule-usage");
            // A repeated key returns the existing schedule only if its terms match exactly
            ScheduledPayment existing = null;
            // Here schedule-none means the key is new and creation continues; any other error,
            // such as no-permission for a key owned by someone else, propagates.
            try {
                existing = get(c, key, actor);
            } catch (IllegalArgumentException e) {
                if (!"schedule-none".equals(e.getMessage()))
                    throw e;
            }
            if (existing != null) {
                // initial_count is not part of ScheduledPayment, so it is read separately;
                // comparing against remaining instead would report a conflict as soon as one run
                // had lowered it.
                try (PreparedStatement p = c.prepareStatement("SELECT initial_count FROM schedules WHERE id=?")) {
                    p.setString(1, id(key));
                    try (ResultSet r = p.executeQuery()) {
                        r.next();
                        if (r.getInt(1) != count)
                            throw new IllegalArgumentException("idempotency-conflict");
                    }
                }
                // Amounts compare with compareTo, so 10 and 10.00 match; state is not compared, so
                // a retry with matching terms returns the schedule even if it has since been
                // cancelled or finished.
                if (!existing.source.equals(source) || !existing.destination.equals(destination)
                        || existing.kind != kind || existing.amount.compareTo(amount) != 0
                        || existing.interval != interval)
                    throw new IllegalArgumentException("idempotency-conflict");
                return existing;
            }
            // The permission, readiness, salary and quota checks all run before the insert, so
            // failing any of them writes no schedule row.
            BankAccount from = bank.account(c, source), to = bank.account(c, destination);
            authorize(c, actor, from);
            bank.finance().accountsReady(c, from, to);
            if (kind == ScheduledPayment.Kind.SALARY && from.type() != AccountType.BUSINESS)
                throw new IllegalArgumentException("schedule-salary");
            // Only ACTIVE and PAUSED schedules count against the quota; with maximum 5 and five
            // such rows, a sixth fails with schedule-max.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT COUNT(*) FROM schedules WHERE owner=? AND state IN ('ACTIVE','PAUSED')")) {
                p.setString(1, id(actor));
                try (ResultSet r = p.executeQuery()) {
                    r.next();
                    if (r.getInt(1) >= maximum)
                        throw new IllegalArgumentException("schedule-max");
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO schedules VALUES(?,?,?,?,?,?,?,?,?,'ACTIVE',0,'',?,?)")) {
                p.setString(1, id(key));
                p.setString(2, id(actor));
                p.setString(3, id(source));
                p.setString(4, id(destination));
                p.setString(5, kind.name());
                p.setString(6, amount.toPlainString());
                p.setLong(7, interval);
                // The first run falls one interval after creation; addExact throws
                // ArithmeticException on long overflow instead of wrapping to a past time.
                p.setLong(8, Math.addExact(now, interval));
                p.setInt(9, count);
                p.setLong(10, now);
                p.setInt(11, count);
                p.executeUpdate();
            }
            bank.audit(c, id(actor), "SCHEDULE CREATE " + key + " " + kind + " source=" + source + " destination="
                    + destination + " amount=" + amount + " interval=" + interval + " count=" + count);
            // Reads the row back so the caller gets exactly what was stored.
            return get(c, key, actor);
        });
    }

    public CompletableFuture<List<ScheduledPayment>> list(UUID actor, int page) {
        return bank.sql(c -> {
            if (page < 0 || page > 10_000)
                throw new IllegalArgumentException("schedule-usage");
            List<ScheduledPayment> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(actor == null
                    ? "SELECT * FROM schedules ORDER BY created_at DESC,id LIMIT 14 OFFSET ?"
                    : "SELECT * FROM schedules WHERE owner=? ORDER BY created_at DESC,id LIMIT 14 OFFSET ?")) {
                if (actor != null)
                    p.setString(1, id(actor));
                // Pages hold 14 rows, so page 2 starts at offset 28; a null actor lists schedules
                // of all owners.
                p.setInt(actor == null ? 1 : 2, page * 14);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next())
                        out.add(map(r));
                }
            }
            return Data.copy(out);
        });
    }

    public CompletableFuture<List<ScheduledPayment>> due(long now, int limit) {
        return bank.sql(c -> {
            if (limit < 1 || limit > 100)
                throw new IllegalArgumentException("schedule-usage");
            List<ScheduledPayment> out = new ArrayList<>();
            // Oldest due runs come first, and ties are broken by id so batches are deterministic.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM schedules WHERE state='ACTIVE' AND next_at<=? ORDER BY next_at,id LIMIT ?")) {
                p.setLong(1, now);
                p.setInt(2, limit);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next())
                        out.add(map(r));
                }
            }
            return Data.copy(out);
        });
    }

    public CompletableFuture<Void> state(UUID key, UUID actor, ScheduledPayment.State state, String staff, long now) {
        return bank.sql(c -> {
            ScheduledPayment s = get(c, key, actor);
            // Finished and cancelled schedules are final, and only ACTIVE, PAUSED or CANCELLED may
            // be requested.
            if (s.state == ScheduledPayment.State.CANCELLED || s.state == ScheduledPayment.State.FINISHED)
                throw new IllegalArgumentException("schedule-state");
            if (state != ScheduledPayment.State.ACTIVE && state != ScheduledPayment.State.PAUSED
                    && state != ScheduledPayment.State.CANCELLED)
                throw new IllegalArgumentException("schedule-state");
            // A null actor may pause or cancel but never resume.
            if (actor == null && state == ScheduledPayment.State.ACTIVE)
                throw new IllegalArgumentException("no-permission");
            // Resuming repeats the authorization against the schedule owner and the account
            // readiness check, as create does.
            if (state == ScheduledPayment.State.ACTIVE) {
                authorize(c, s.owner, bank.account(c, s.source));
                bank.finance().accountsReady(c, bank.account(c, s.source), bank.account(c, s.destination));
            }
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE schedules SET state=?,next_at=?,failures=0,last_error='' WHERE id=?")) {
                p.setString(1, state.name());
                // A resumed schedule next runs one interval from now; pausing or cancelling keeps
                // next_at, and every change clears failures and last_error.
                p.setLong(2, state == ScheduledPayment.State.ACTIVE ? Math.addExact(now, s.interval) : s.nextAt);
                p.setString(3, id(key));
                p.executeUpdate();
            }
            bank.audit(c, staff, "SCHEDULE " + state + " " + key);
            return null;
        });
    }

    /**
     * A name-based UUID of id and nextAt gives each run a stable id: retrying the same run yields
     * the same id, while the next run, with a later nextAt, yields another.
     */
    private static UUID paymentId(ScheduledPayment s) {
        return UUID.nameUUIDFromBytes(("SCHEDULE|" + s.id + "|" + s.nextAt).getBytes(StandardCharsets.UTF_8));
    }

    public static UUID requestId(ScheduledPayment s) {
        return paymentId(s);
    }

    public CompletableFuture<BankTransaction> settle(ScheduledPayment expected, long now) {
        return bank.sql(c -> {
            ScheduledPayment s = get(c, expected.id, expected.owner);
            UUID request = paymentId(expected);
            // Fingerprint ties the request id to the run's amount and accounts.
            String fp = "SCHEDULE|" + s.id + "|" + expected.nextAt + "|" + expected.amount + "|" + expected.source + "|"
                    + expected.destination;
            Optional<BankTransaction> old = bank.finance().replay(c, request, fp);
            // When replay yields a transaction for this request, it is returned without the checks
            // or writes below.
            if (old.isPresent())
                return old.get();
            // The row must still be ACTIVE, unchanged since the snapshot and already due;
            // otherwise another run or edit intervened and the call fails with busy.
            if (s.state != ScheduledPayment.State.ACTIVE || s.nextAt != expected.nextAt || s.nextAt > now
                    || s.amount.compareTo(expected.amount) != 0 || !s.source.equals(expected.source)
                    || !s.destination.equals(expected.destination))
                throw new IllegalArgumentException("busy");
            BankAccount from = bank.account(c, s.source), to = bank.account(c, s.destination);
            authorize(c, s.owner, from);
            bank.finance().accountsReady(c, from, to);
            // UTC calendar day of now, passed as the usage day for business policy checks and
            // recorded in the context row.
            String day = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate().toString();
            if (from.type() == AccountType.BUSINESS)
                bank.validatePolicy(c, s.owner, from, TransactionType.TRANSFER, s.amount,
                        TransactionPolicy.business(), day);
            BankTransaction t = bank.finance().journal(c, request, s.owner, TransactionType.SCHEDULED_PAYMENT, from,
                    to, s.amount, fp, id(s.id), s.kind + " schedule " + s.id, now);
            // A remaining count of 0 never finishes; otherwise the last run finishes the schedule
            try (PreparedStatement p = c
                    .prepareStatement("UPDATE schedules SET state=?,remaining=?,next_at=?,failures=0,last_error='' WHERE id=?")) {
                // Worked cases: remaining 3 becomes 2 and stays ACTIVE, 1 becomes 0 and FINISHED,
                // 0 stays 0 and ACTIVE; the next run is one interval after the actual settle time,
                // so a late run shifts later runs.
                p.setString(1, s.remaining == 1 ? "FINISHED" : "ACTIVE");
                p.setInt(2, s.remaining > 0 ? s.remaining - 1 : 0);
                p.setLong(3, Math.addExact(now, s.interval));
                p.setString(4, id(s.id));
                p.executeUpdate();
            }
            // Business payments also get a context row keyed by the request id, recording the
            // business policy fingerprint and the usage day.
            if (from.type() == AccountType.BUSINESS)
                try (PreparedStatement p = c.prepareStatement(
                        "INSERT INTO transaction_contexts(tx,fingerprint,mode,fee,admin,note,usage_day) VALUES(?,?,'BUSINESS','0.00','',?,?)")) {
                    p.setString(1, id(request));
                    p.setString(2, TransactionPolicy.business().fingerprint());
                    p.setString(3, "Schedule " + s.id);
                    p.setString(4, day);
                    p.executeUpdate();
                }
            // Both notice ids derive from the request id, so a repeated insert is skipped; the
            // recipient notice is added only when the destination has a different owner.
            notice(c, request, s.owner, s.kind + " payment " + s.amount + " completed; tx=" + request, now);
            if (to.ownerId() != null && !to.ownerId().equals(s.owner))
                notice(c, UUID.nameUUIDFromBytes((request + "|recipient").getBytes(StandardCharsets.UTF_8)),
                        to.ownerId(), "Received " + s.amount + " via " + s.kind + "; tx=" + request, now);
            bank.audit(c, id(s.owner), "SCHEDULE PAYMENT " + s.id + " tx=" + request);
            return t;
        });
    }

    public CompletableFuture<Void> failed(ScheduledPayment expected, long now, long retry, int maximumFailures,
            String reason) {
        return bank.sql(c -> {
            // Retry delay uses the same one-minute to 365-day bounds as schedule intervals.
            if (retry < 60_000L || retry > 31_536_000_000L || maximumFailures < 1 || maximumFailures > 100)
                throw new IllegalArgumentException("schedule-usage");
            ScheduledPayment s = get(c, expected.id, expected.owner);
            // Unlike settle, a stale snapshot is silently ignored, leaving the row untouched.
            if (s.state != ScheduledPayment.State.ACTIVE || s.nextAt != expected.nextAt)
                return null;
            // A null reason becomes a generic text; longer reasons are cut to 200 characters.
            String error = reason == null ? "Operation failed"
                    : reason.substring(0, Math.min(200, reason.length()));
            int failures = s.failures + 1;
            // With maximumFailures 3, the first two failures keep the schedule ACTIVE and the
            // third pauses it; next_at moves to now plus retry either way.
            boolean pause = failures >= maximumFailures;
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE schedules SET state=?,next_at=?,failures=?,last_error=? WHERE id=?")) {
                p.setString(1, pause ? "PAUSED" : "ACTIVE");
                p.setLong(2, Math.addExact(now, retry));
                p.setInt(3, failures);
                p.setString(4, error);
                p.setString(5, id(s.id));
                p.executeUpdate();
            }
            // Notice id comes from the id and the failed nextAt; since next_at then moves, each
            // failed run gets its own notice.
            notice(c, UUID.nameUUIDFromBytes(("FAIL|" + s.id + "|" + s.nextAt).getBytes(StandardCharsets.UTF_8)),
                    s.owner,
                    "Scheduled payment " + s.id + " failed: " + error + (pause ? "; PAUSED; resume explicitly"
                            : "; will retry"),
                    now);
            bank.audit(c, id(s.owner), "SCHEDULE FAILURE " + s.id + " " + error);
            return null;
        });
    }

    /**
     * INSERT OR IGNORE turns a repeated id into a no-op instead of an error.
     */
    static void notice(Connection c, UUID key, UUID owner, String message, long now) throws SQLException {
        try (PreparedStatement p = c
                .prepareStatement("INSERT OR IGNORE INTO notices(id,owner,message,created_at) VALUES(?,?,?,?)")) {
            p.setString(1, id(key));
            p.setString(2, id(owner));
            p.setString(3, message);
            p.setLong(4, now);
            p.executeUpdate();
        }
    }

    public static final class Notice {
        public final UUID id;
        public final String message;
        public final long created;

        Notice(UUID id, String message, long created) {
            this.id = id;
            this.message = message;
            this.created = created;
        }
    }

    /**
     * Lists only unacknowledged notices, 14 per page, newest first.
     */
    public CompletableFuture<List<Notice>> notices(UUID owner, int page) {
        return bank.sql(c -> {
            if (page < 0 || page > 10_000)
                throw new IllegalArgumentException("schedule-usage");
            List<Notice> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM notices WHERE owner=? AND acknowledged=0 ORDER BY created_at DESC,id LIMIT 14 OFFSET ?")) {
                p.setString(1, id(owner));
                p.setInt(2, page * 14);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next())
                        out.add(new Notice(UUID.fromString(r.getString("id")), r.getString("message"),
                                r.getLong("created_at")));
                }
            }
            return Data.copy(out);
        });
    }

    public CompletableFuture<Void> acknowledge(UUID key, UUID owner) {
        return bank.sql(c -> {
            // Requiring the owner to match means an unknown or foreign id updates nothing and
            // raises no error.
            try (PreparedStatement p = c
                    .prepareStatement("UPDATE notices SET acknowledged=1 WHERE id=? AND owner=?")) {
                p.setString(1, id(key));
                p.setString(2, id(owner));
                p.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Map<String, String>> stats() {
        return bank.sql(c -> {
            Map<String, String> out = new LinkedHashMap<>();
            // Table names come from this fixed list, since they are concatenated into the query
            // text.
            for (String table : Data.list("accounts", "transactions", "loans", "schedules", "admin_audit"))
                try (Statement p = c.createStatement();
                        ResultSet r = p.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    r.next();
                    out.put(table, r.getString(1));
                }
            BigDecimal total = BigDecimal.ZERO;
            // Balances are stored as text and summed as BigDecimal over every account row.
            try (Statement p = c.createStatement(); ResultSet r = p.executeQuery("SELECT balance FROM accounts")) {
                while (r.next())
                    total = total.add(new BigDecimal(r.getString(1)));
            }
            out.put("bank-total", total.toPlainString());
            out.put("treasury", bank.account(c, FinanceStorage.TREASURY).balance().toPlainString());
            return Collections.unmodifiableMap(out);
        });
    }
}
