/*
 * Lifecycle states recorded on each journaled bank transaction.
 */
package com.jallavik.parabanking.transaction;

public enum TransactionState { PENDING, COMPLETED, FAILED, REVERSED }
