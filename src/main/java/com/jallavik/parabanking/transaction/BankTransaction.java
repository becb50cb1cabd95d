/*
 * Immutable journal record of one bank transaction: who asked for it, which accounts and amount,
 * its settlement state, and the balances captured before it ran. The engine compares a stored
 * record with a retried request through sameRequest to choose between replaying the record and
 * reporting an idempotency conflict. Full equality also covers state, phase and detail.
 */
package com.jallavik.parabanking.transaction;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

public final class BankTransaction {
    private final UUID id;
    private final UUID actor;
    private final UUID source;
    private final UUID destination;
    private final TransactionType type;
    private final BigDecimal amount;
    private final BigDecimal sourceBefore;
    private final BigDecimal destinationBefore;
    private final BigDecimal walletBefore;
    private final TransactionState state;
    private final long createdAt;
    private final String provider;
    private final String phase;
    private final String detail;

    /**
     * Argument order differs from field order: type comes before source and destination, and the
     * three before-balances follow phase, so check positional calls against this signature.
     */
    public BankTransaction(UUID id, UUID actor, TransactionType type, UUID source, UUID destination,
                           BigDecimal amount, TransactionState state, long createdAt, String provider, String phase,
                           BigDecimal sourceBefore, BigDecimal destinationBefore, BigDecimal walletBefore, String detail) {
        this.id = id;
        this.actor = actor;
        this.type = type;
        this.source = source;
        this.destination = destination;
        this.amount = amount;
        this.state = state;
        this.createdAt = createdAt;
        this.provider = provider;
        this.phase = phase;
        this.sourceBefore = sourceBefore;
        this.destinationBefore = destinationBefore;
        this.walletBefore = walletBefore;
        this.detail = detail;
    }

    public UUID id() { return id; }
    public UUID actor() { return actor; }
    public TransactionType type() { return type; }
    public UUID source() { return source; }
    public UUID destination() { return destination; }
    public BigDecimal amount() { return amount; }
    public TransactionState state() { return state; }
    public long createdAt() { return createdAt; }
    public String provider() { return provider; }
    public String phase() { return phase; }
    public BigDecimal sourceBefore() { return sourceBefore; }
    public BigDecimal destinationBefore() { return destinationBefore; }
    public BigDecimal walletBefore() { return walletBefore; }
    public String detail() { return detail; }

    /**
     * Matches only the request identity, not the outcome. Amounts compare by value, so 5.0 and
     * 5.00 match, and a null destination matches only a null one. Actor, source and amount must be
     * non-null on this record.
     */
    public boolean sameRequest(UUID owner, TransactionType kind, UUID from, UUID to, BigDecimal value) {
        return actor.equals(owner) && type == kind && source.equals(from) &&
                Objects.equals(destination, to) && amount.compareTo(value) == 0;
    }

    /**
     * The request fields go through sameRequest. Provider, phase, sourceBefore and detail use
     * equals and must be non-null, while destinationBefore and walletBefore may be null.
     */
    @Override
    public boolean equals(Object value) {
        if (!(value instanceof BankTransaction)) return false;
        BankTransaction other = (BankTransaction) value;
        return id.equals(other.id) && sameRequest(other.actor, other.type, other.source, other.destination, other.amount) &&
                state == other.state && createdAt == other.createdAt && provider.equals(other.provider) &&
                phase.equals(other.phase) && sourceBefore.equals(other.sourceBefore) &&
                Objects.equals(destinationBefore, other.destinationBefore) &&
                Objects.equals(walletBefore, other.walletBefore) && detail.equals(other.detail);
    }

    /**
     * Hashes only fields that equals also compares, so equal records always get equal hashes.
     */
    @Override
    public int hashCode() { return Objects.hash(id, state, phase); }
}
