/*
 * Opens and looks up personal checking and savings accounts on top of SQLiteStorage, whose calls
 * all return futures. openPersonal checks the type, claims an owner-and-type key in an in-memory
 * set, confirms no such account exists, draws an unused account number through number, then
 * creates the account. The key is released when that chain completes, whether it succeeded or
 * failed. target resolves a transfer destination either as a stored account or as an owner name,
 * optionally followed by ":checking" or ":savings".
 */
package com.jallavik.parabanking.service;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.storage.SQLiteStorage;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class AccountManager {
    private final SQLiteStorage storage;
    private final SecureRandom random = new SecureRandom();
    private final String prefix;
    private final int digits;
    private final AccountStatus initialStatus;
    /**
     * Holds "owner:type" keys for openings still in flight; it is read and written only while
     * holding this object's monitor.
     */
    private final Set<String> opening = new HashSet<>();

    public AccountManager(SQLiteStorage storage, String prefix, int digits, AccountStatus status) {
        this.storage = storage;
        this.prefix = prefix;
        // Clamps the digit count to 6..18, so 4 becomes 6 and 25 becomes 18.
        this.digits = Math.max(6, Math.min(18, digits));
        initialStatus = status;
    }

    public CompletableFuture<Optional<BankAccount>> personal(UUID owner, AccountType type) {
        return storage.findPersonalAccount(owner, type);
    }

    public synchronized CompletableFuture<BankAccount> openPersonal(UUID owner, AccountType type) {
        if (type != AccountType.CHECKING && type != AccountType.SAVINGS)
            return Futures.failed(new IllegalArgumentException("invalid-type"));
        String key = owner + ":" + type;
        // A second concurrent call for the same owner and type fails with "busy" instead of racing
        // the existence check below.
        if (!opening.add(key))
            return Futures.failed(new IllegalArgumentException("busy"));
        CompletableFuture<BankAccount> future = personal(owner, type).thenCompose(old -> {
            if (old.isPresent())
                return Futures.failed(new IllegalArgumentException("account-exists"));
            return number(0).thenCompose(n -> storage.createAccount(new BankAccount(UUID.randomUUID(), owner, n, type,
                    BigDecimal.ZERO, Instant.now(), initialStatus, Data.map())));
        });
        // Runs on success and on failure, and takes the monitor again because the future may
        // complete on another thread after openPersonal has returned.
        future.whenComplete((v, e) -> {
            synchronized (this) {
                opening.remove(key);
            }
        });
        return future;
    }

    /**
     * Appends the configured number of random decimal digits to the prefix and draws again while
     * storage reports the number taken; attempts 0 through 31 are tried, and the 33rd call fails.
     */
    private CompletableFuture<String> number(int attempt) {
        if (attempt >= 32)
            return Futures.failed(new IllegalStateException("Account number allocation exhausted"));
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < digits; i++)
            b.append(random.nextInt(10));
        String n = b.toString();
        return storage.accountNumberExists(n).thenCompose(exists -> {
            if (exists)
                return number(attempt + 1);
            return CompletableFuture.completedFuture(n);
        });
    }

    public CompletableFuture<BankAccount> target(String input) {
        return storage.findAccount(input).thenCompose(found -> {
            if (found.isPresent())
                return CompletableFuture.completedFuture(found.get());
            // Limit -1 keeps trailing empty parts, so "alice:" gives two parts and type("") fails,
            // while "a:b:c" gives three and is rejected.
            String[] parts = input.split(":", -1);
            if (parts.length > 2)
                return Futures.failed(new IllegalArgumentException("invalid-target"));
            AccountType type = parts.length == 2 ? type(parts[1]) : AccountType.CHECKING;
            return storage.ownerByName(parts[0]).thenCompose(owner -> {
                if (!owner.isPresent())
                    return Futures.failed(new IllegalArgumentException("invalid-target"));
                return personal(owner.get(), type)
                        .thenApply(a -> a.orElseThrow(() -> new IllegalArgumentException("invalid-target")));
            });
        });
    }

    /**
     * Matching ignores case; only checking and savings are accepted, so any other text fails with
     * invalid-type.
     */
    public static AccountType type(String text) {
        if (text.equalsIgnoreCase("checking"))
            return AccountType.CHECKING;
        if (text.equalsIgnoreCase("savings"))
            return AccountType.SAVINGS;
        throw new IllegalArgumentException("invalid-type");
    }
}
