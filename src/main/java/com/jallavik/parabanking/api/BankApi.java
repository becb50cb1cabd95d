/*
 * Declares the asynchronous operations other plugins call: account lookup, paged history,
 * transfers, deposits, withdrawals, and creating or cancelling scheduled payments. Every method
 * returns a CompletableFuture. The money-moving and scheduling methods take a caller-chosen UUID
 * that the implementation passes on as the request id to the engine or the automation.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.automation.ScheduledPayment;
import com.jallavik.parabanking.transaction.BankTransaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface BankApi {
    CompletableFuture<Optional<BankAccount>> personal(UUID owner, AccountType type);
    CompletableFuture<List<BankTransaction>> history(UUID owner, int page);
    CompletableFuture<BankTransaction> transfer(UUID idemKey, UUID actor, UUID from, UUID to, BigDecimal amount, boolean self);
    CompletableFuture<BankTransaction> deposit(UUID idemKey, UUID actor, UUID to, BigDecimal amount);
    CompletableFuture<BankTransaction> withdraw(UUID idemKey, UUID actor, UUID from, BigDecimal amount);
    CompletableFuture<ScheduledPayment> schedule(UUID idemKey, UUID actor, UUID from, UUID to, ScheduledPayment.Kind kind, BigDecimal amount, long interval, int count);
    CompletableFuture<Void> cancelSchedule(UUID id, UUID actor);
}
