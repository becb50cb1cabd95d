package com.jallavik.parabanking.economy;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Economy boundary used by ParaBanking.
 */
public interface EconomyProvider {
    /** @return stable provider identifier */
    String id();
    /** @return provider-specific identity recorded in the journal */
    default String journalIdentity() {
        // Providers that can target more than one currency or backend override this so journal
        // entries stay distinguishable.
        return id();
    }
    /** @return whether this provider is installed and ready */
    boolean available();
    /** @return current wallet balance for the player */
    BigDecimal balance(UUID player);
    /** Removes funds from the external wallet. */
    EconomyResult withdraw(UUID player, BigDecimal amount);
    /** Adds funds to the external wallet. */
    EconomyResult deposit(UUID player, BigDecimal amount);

    /** Runs the balance lookup on the calling thread and wraps the result. */
    default CompletableFuture<BigDecimal> balanceAsync(final UUID player) {
        // These defaults are synchronous and complete before returning; providers whose blocking
        // methods are unsupported must override the async versions.
        return CompletableFuture.completedFuture(balance(player));
    }
    /** Runs the withdrawal on the calling thread and wraps the result. */
    default CompletableFuture<EconomyResult> withdrawAsync(final UUID player, final BigDecimal amount) {
        return CompletableFuture.completedFuture(withdraw(player, amount));
    }
    /** Runs the deposit on the calling thread and wraps the result. */
    default CompletableFuture<EconomyResult> depositAsync(final UUID player, final BigDecimal amount) {
        return CompletableFuture.completedFuture(deposit(player, amount));
    }
}
