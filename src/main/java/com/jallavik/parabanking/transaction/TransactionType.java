/*
 * Kinds of money movement; the generic execute accepts only the first four.
 */
package com.jallavik.parabanking.transaction;

public enum TransactionType {
    DEPOSIT, WITHDRAWAL, TRANSFER, ADMIN_ADJUSTMENT, LOAN_DISBURSEMENT, LOAN_PAYMENT, INTEREST,
    SCHEDULED_PAYMENT,
    MERCHANT_PAYMENT, MERCHANT_PAYOUT, MERCHANT_REFUND
}
