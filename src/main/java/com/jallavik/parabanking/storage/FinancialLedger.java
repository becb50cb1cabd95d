/*
 * Static helpers for internal financial accounts and ledger moves, each working on a Connection
 * supplied by the caller. key derives a stable name-based UUID. system creates or verifies a
 * reserved SYSTEM account. move transfers funds between two active accounts and records a
 * MERCHANT_PAYMENT transaction. row and money convert query results into strings and validated
 * amounts.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class FinancialLedger {
    /**
     * The same input always yields the same version-3 UUID, because nameUUIDFromBytes hashes the
     * prefixed UTF-8 bytes.
     */
    static UUID key(String value) {
        return UUID.nameUUIDFromBytes((
                "ParaBanking:Finance:" + value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * INSERT OR IGNORE leaves an existing row untouched, so the read-back rejects any account at
     * this ID whose owner, number or type differs; a null owner must match a NULL column.
     */
    static void system(Connection c, UUID id, String number, UUID owner)
            throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT OR IGNORE INTO accounts(id,owner_uuid,account_number,"
                        + "account_type,balance,created_at,status,display_name) "
                        + "VALUES(?,?,?,'SYSTEM','0.00',?,'ACTIVE',?)")) {
            p.setString(1, id.toString());
            p.setString(2, owner == null ? null : owner.toString());
            p.setString(3, number);
            p.setLong(4, System.currentTimeMillis());
            p.setString(5, number);
            p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement(
                "SELECT owner_uuid,account_number,account_type FROM accounts WHERE id=?")) {
            p.setString(1, id.toString());
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()
                        || !Objects.equals(owner == null ? null : owner.toString(),
                        r.getString(1)) || !number.equals(r.getString(2))
                        || !"SYSTEM".equals(r.getString(3))) {
                    throw new IllegalStateException(
                            "Reserved financial account identity conflict");
                }
            }
        }
    }

    /**
     * Both balances are read once before any write. The debit uses a's earlier balance, the credit
     * uses b's, and both pre-move balances are stored in the transaction row. For example, moving
     * 30 from 100 to 5 leaves 70 and 35 and records 100 and 5 as the before values.
     */
    static void move(SQLiteStorage bank, Connection c, UUID receipt, UUID actor,
                     UUID from, UUID to, BigDecimal amount, String detail)
            throws SQLException {
        Money.requirePositive(amount);
        if (from.equals(to)) {
            throw new IllegalArgumentException("self-transfer");
        }
        BankAccount a = bank.account(c, from);
        BankAccount b = bank.account(c, to);
        if (a.status() != AccountStatus.ACTIVE || b.status() != AccountStatus.ACTIVE
                || bank.merchantBankPending(c, from) || bank.merchantBankPending(c, to)) {
            throw new IllegalArgumentException("account-unavailable");
        }
        if (a.balance().compareTo(amount) < 0) {
            throw new IllegalArgumentException("insufficient-bank");
        }
        // The credited total is validated before any balance is written, so an out-of-range result
        // aborts with neither side changed.
        Money.requireValid(b.balance().add(amount));
        bank.balance(c, from, a.balance().subtract(amount));
        bank.balance(c, to, b.balance().add(amount));
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO transactions(id,actor,type,source,destination,amount,"
                        + "state,created_at,provider,phase,source_before,"
                        + "destination_before,detail) VALUES(?,?,'MERCHANT_PAYMENT',?,?,"
                        + "?,'COMPLETED',?,'INTERNAL','SETTLED',?,?,?)")) {
            p.setString(1, receipt.toString());
            p.setString(2, actor.toString());
            p.setString(3, from.toString());
            p.setString(4, to.toString());
            p.setString(5, amount.toPlainString());
            p.setLong(6, System.currentTimeMillis());
            p.setString(7, a.balance().toPlainString());
            p.setString(8, b.balance().toPlainString());
            p.setString(9, detail);
            p.executeUpdate();
        }
    }

    /**
     * Copies every column, by its metadata name, into an unmodifiable ordered map with all values
     * as strings.
     */
    static Map<String, String> row(ResultSet r) throws SQLException {
        Map<String, String> out = new LinkedHashMap<>();
        var meta = r.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            out.put(meta.getColumnName(i), r.getString(i));
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Throws if the field is absent or not numeric: new BigDecimal rejects a null string with
     * NullPointerException and bad text with NumberFormatException.
     */
    static BigDecimal money(Map<String, String> row, String field) {
        return Money.requireValid(new BigDecimal(row.get(field)));
    }
}
