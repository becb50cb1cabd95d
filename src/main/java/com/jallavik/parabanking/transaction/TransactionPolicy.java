/*
 * Immutable description of the context a request runs under, such as an ATM and card with a fee, a
 * commerce order, an admin reason or a financial reference. Factories check their inputs, and
 * equality is defined by the fingerprint string. The engine relies on that equality when it
 * decides whether a retry matches an in-flight request.
 */
package com.jallavik.parabanking.transaction;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class TransactionPolicy {
    public final UUID atm; public final UUID card; public final BigDecimal fee; public final String mode;
    public final String note; public final String admin;

    private TransactionPolicy(UUID atm, UUID card, BigDecimal fee, String mode, String note, String admin) {
        this.atm = atm; this.card = card; this.fee = fee; this.mode = mode; this.note = note; this.admin = admin;
    }

    public static TransactionPolicy normal() {
        return new TransactionPolicy(null, null, new BigDecimal("0.00"), "NORMAL", "", "");
    }

    public static TransactionPolicy business() {
        return new TransactionPolicy(null, null, new BigDecimal("0.00"), "BUSINESS", "", "");
    }

    /**
     * Only the four commerce-related modes are allowed; the order id is kept as text in note.
     */
    public static TransactionPolicy commerce(String mode, UUID order) {
        if (!Arrays.asList("BUSINESS", "COMMERCE_WALLET", "COMMERCE_REFUND", "COMMERCE_RETURN").contains(mode))
            throw new IllegalArgumentException("invalid-target");
        return new TransactionPolicy(null, null, new BigDecimal("0.00"), mode, Objects.requireNonNull(order).toString(), "");
    }

    /**
     * Parses note back into the order id. business() leaves note empty, so it yields null.
     */
    public UUID commerceOrder() {
        return !note.isEmpty() && Arrays.asList("BUSINESS", "COMMERCE_WALLET", "COMMERCE_REFUND", "COMMERCE_RETURN").contains(mode) ?
                UUID.fromString(note) : null;
    }

    static TransactionPolicy financial(String reference) {
        return new TransactionPolicy(null, null, new BigDecimal("0.00"), "FINANCIAL", reference, "");
    }

    public static TransactionPolicy atm(UUID atm, UUID card, BigDecimal fee) {
        return new TransactionPolicy(Objects.requireNonNull(atm), card, fee, "ATM", "", "");
    }

    /**
     * The reason must be non-blank and at most 200 characters; a 201-character reason is rejected.
     */
    public static TransactionPolicy admin(String mode, String admin, String reason) {
        if (!Arrays.asList("ADD", "REMOVE", "SET").contains(mode) || reason.trim().isEmpty() || reason.length() > 200) {
            throw new IllegalArgumentException("admin-adjust-usage");
        }
        return new TransactionPolicy(null, null, new BigDecimal("0.00"), mode, reason, admin);
    }

    /**
     * Example: normal() gives NORMAL|null|null|0.00||. The fee's plain text counts, so 0.00 and 0
     * differ.
     */
    public String fingerprint() {
        return mode + "|" + atm + "|" + card + "|" + fee.toPlainString() + "|" + admin + "|" + note;
    }

    @Override public boolean equals(Object value) {
        return value instanceof TransactionPolicy && fingerprint().equals(((TransactionPolicy)value).fingerprint());
    }

    @Override public int hashCode() { return fingerprint().hashCode(); }
}
