/*
 * Declares an asynchronous account store: setup, lookup and creation of personal accounts,
 * account-number checks, a backend name, and a close that throws no checked exception.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface Storage extends AutoCloseable {
    CompletableFuture<Void> initialize();
    CompletableFuture<Optional<BankAccount>> findPersonalAccount(UUID owner, AccountType type);
    CompletableFuture<BankAccount> createAccount(BankAccount account);
    CompletableFuture<Boolean> accountNumberExists(String accountNumber);
    String name();
    @Override void close();
}
