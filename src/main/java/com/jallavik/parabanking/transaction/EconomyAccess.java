/*
 * Gateway that supplies the current economy provider and runs provider work returning futures.
 */
package com.jallavik.parabanking.transaction;

import com.jallavik.parabanking.economy.EconomyProvider;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface EconomyAccess {
    EconomyProvider provider();
    <T> CompletableFuture<T> call(Supplier<CompletableFuture<T>> work);
}
