/*
 * Immutable snapshot of one scheduled payment: owner, source and destination accounts, kind,
 * amount, schedule, status and its last error.
 */
package com.jallavik.parabanking.automation;

import java.math.BigDecimal;
import java.util.UUID;

public final class ScheduledPayment {
    public enum Kind {
        TRANSFER,
        SUBSCRIPTION,
        SALARY
    }

    public enum State {
        ACTIVE,
        PAUSED,
        CANCELLED,
        FINISHED
    }

    public final UUID id;
    public final UUID owner;
    public final UUID source;
    public final UUID destination;
    public final Kind kind;
    public final State state;
    public final BigDecimal amount;
    /**
     * Milliseconds between runs; commands convert from seconds.
     */
    public final long interval;
    /**
     * Epoch milliseconds of the next due time.
     */
    public final long nextAt;
    public final long created;
    /**
     * Runs left; 0 is displayed as unlimited unless the state is FINISHED.
     */
    public final int remaining;
    public final int failures;
    public final String error;

    /**
     * Parameter order differs from field order: state comes after remaining, and created is last.
     */
    public ScheduledPayment(
            UUID id,
            UUID owner,
            UUID source,
            UUID destination,
            Kind kind,
            BigDecimal amount,
            long interval,
            long nextAt,
            int remaining,
            State state,
            int failures,
            String error,
            long created) {
        this.id = id;
        this.owner = owner;
        this.source = source;
        this.destination = destination;
        this.kind = kind;
        this.amount = amount;
        this.interval = interval;
        this.nextAt = nextAt;
        this.remaining = remaining;
        this.state = state;
        this.failures = failures;
        this.error = error;
        this.created = created;
    }
}
