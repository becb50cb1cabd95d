/*
 * Holds one loan's terms, balances, status and schedule as final fields, with times in epoch
 * milliseconds. due derives the installment amount owed at a given moment from the approval time,
 * the interval and what has been paid so far.
 */
package com.jallavik.parabanking.finance;

import java.math.BigDecimal;
import java.util.UUID;

public final class Loan {
    public final UUID id; public final UUID borrower, account; public final BigDecimal principal, rate, total, remaining, installment;
    public final Status status; public final long created, approved, interval, nextPayment, defaultAt, nextRetry;
    public final int installments; public final boolean autoPay;

    public Loan(UUID id, UUID borrower, UUID account, BigDecimal principal, BigDecimal rate, BigDecimal total, BigDecimal remaining,
            BigDecimal installment, Status status, long created, long approved, long interval, long nextPayment, long defaultAt,
            long nextRetry, int installments, boolean autoPay) {
        this.id = id; this.borrower = borrower; this.account = account; this.principal = principal; this.rate = rate; this.total = total;
        this.remaining = remaining; this.installment = installment; this.status = status; this.created = created; this.approved = approved;
        this.interval = interval; this.nextPayment = nextPayment; this.defaultAt = defaultAt; this.nextRetry = nextRetry;
        this.installments = installments; this.autoPay = autoPay;
    }

    /**
     * Amount repaid so far, taken as total minus remaining rather than stored separately.
     */
    public BigDecimal paid() { return this.total.subtract(this.remaining); }
    // Amount owed so far by schedule, minus what has already been paid, capped at the remaining balance.
    public BigDecimal due(long now) {
        // Nothing is due for a loan that was never approved (approved 0), one that is fully
        // repaid, or before the next scheduled payment.
        if (this.approved == 0 || this.remaining.signum() == 0 || now < this.nextPayment) return new BigDecimal("0.00");
        // Counts the whole intervals since approval, capped at the installment count. For example,
        // installment 25.00, four installments, a one-day interval and 2.5 days elapsed give 2
        // periods, so 50.00 is owed by schedule. With 30.00 already paid, 20.00 is due, which is
        // then capped at remaining.
        long periods = Math.min(this.installments, Math.max(0, (now - this.approved) / this.interval));
        return this.installment.multiply(BigDecimal.valueOf(periods)).min(this.total).subtract(this.paid()).max(BigDecimal.ZERO).min(this.remaining).setScale(2);
    }

    public enum Status { PENDING, ACTIVE, PAID, DEFAULTED, DENIED }
}
