/*
 * Adapts ExcellentEconomy's API, reached only through reflection, to EconomyProvider for one
 * configured currency. The constructor resolves the service and its methods once; any failure
 * there leaves api null, which keeps available() false for the object's lifetime. invoke() gates
 * each call on available() and canPerformOperations and returns the API's own future. The balance
 * and operation paths then convert that future's result in thenApply. The synchronous methods
 * always throw, so callers must use the async ones.
 */
package com.jallavik.parabanking.economy;

import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.util.Futures;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Native adapter using ExcellentEconomy's asynchronous service. */
public final class ExcellentEconomyProvider implements EconomyProvider {
    private final Plugin plugin;
    private final String currency;
    /**
     * Non-null only when every lookup below succeeded and the currency exists, because it is set
     * before the method lookups and reset to null by the catch; invoke() relies on this before
     * touching the Method fields.
     */
    private Object api;
    private Method balance; private Method withdraw; private Method deposit; private Method allowed;

    public ExcellentEconomyProvider(final Plugin plugin, final String currency, final Logger log) {
        this.plugin = plugin; this.currency = currency;
        try {
            // Loaded through ExcellentEconomy's own class loader, since the API class comes from
            // that plugin rather than this one.
            final Class<?> apiType = Class.forName("su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI", true,
                plugin.getClass().getClassLoader());
            final RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiType);
            if (registration == null) throw new IllegalStateException("ExcellentEconomyAPI service is not registered");
            api = registration.getProvider();
            balance = apiType.getMethod("getBalanceAsync", UUID.class, String.class);
            withdraw = apiType.getMethod("withdrawAsync", UUID.class, String.class, double.class);
            deposit = apiType.getMethod("depositAsync", UUID.class, String.class, double.class);
            allowed = apiType.getMethod("canPerformOperations");
            // Rejects a currency id the economy doesn't define, such as a misspelled
            // economy.excellent-economy.currency-id, so the adapter never hooks a currency it
            // can't use.
            if (!Boolean.TRUE.equals(apiType.getMethod("hasCurrency", String.class).invoke(api, currency)))
                throw new IllegalStateException("Unknown currency " + currency);
            log.info("ExcellentEconomy native API hooked, currency=" + currency);
        } catch (final Exception | LinkageError e) {
            this.api = null; log.warning("ExcellentEconomy native adapter unavailable: " + e.getMessage());
        }
    }
    @Override public String id() { return "EXCELLENT_ECONOMY"; }
    /**
     * Includes the currency, e.g. EXCELLENT_ECONOMY:money with the default setting, so journal
     * entries for different currencies stay distinguishable.
     */
    @Override public String journalIdentity() { return id() + ":" + currency; }
    @Override public boolean available() { return this.api != null && plugin.isEnabled(); }

    /**
     * Exceptions raised here are passed to Futures.failed instead of being thrown, so a closed
     * gate, a reflective failure or a non-future result reaches the caller through the returned
     * future.
     */
    private CompletableFuture<?> invoke(final Method method, final Object... args) {
        try {
            if (!available() || !Boolean.TRUE.equals(allowed.invoke(api))) throw new IllegalStateException("ExcellentEconomy operations unavailable");
            final Object result = method.invoke(api, args);
            if (!(result instanceof CompletableFuture<?> future)) throw new IllegalStateException("Unexpected API response");
            return future;
        } catch (final Exception e) { return Futures.failed(e); }
    }

    @Override public CompletableFuture<BigDecimal> balanceAsync(final UUID player) {
        return invoke(balance, player, currency).thenApply(result -> {
            // Anything but a finite, non-negative Number makes the future complete exceptionally.
            // A valid double is rounded to cents with HALF_EVEN: 12.345 becomes 12.34 and 12.355
            // becomes 12.36.
            if (!(result instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() < 0D)
                throw new IllegalStateException("Invalid external balance");
            return BigDecimal.valueOf(number.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
        });
    }

    private CompletableFuture<EconomyResult> operation(final Method method, final UUID player, final BigDecimal amount) {
        // Runs on the calling thread before any API call, so whatever it does with a non-positive
        // amount happens outside the returned future; the API itself receives
        // amount.doubleValue().
        Money.requirePositive(amount);
        return invoke(method, player, currency, amount.doubleValue()).thenApply(result -> {
            try {
                if (result == null) throw new IllegalStateException("Null transaction result");
                // Reads the transaction result through its success() method by reflection;
                // reflective failures are wrapped in CompletionException so the future fails with
                // that cause, since the lambda can't throw a checked exception.
                final Object ok = result.getClass().getMethod("success").invoke(result);
                if (!(ok instanceof Boolean)) throw new IllegalStateException("Invalid operation result");
                return (Boolean) ok ? EconomyResult.ok() : EconomyResult.fail("ExcellentEconomy rejected operation");
            } catch (final ReflectiveOperationException e) { throw new CompletionException(e); }
        });
    }

    @Override public CompletableFuture<EconomyResult> withdrawAsync(final UUID player, final BigDecimal amount) { return operation(withdraw, player, amount); }
    @Override public CompletableFuture<EconomyResult> depositAsync(final UUID player, final BigDecimal amount) { return operation(deposit, player, amount); }

    /**
     * Because this class overrides every async method, the interface defaults that would call
     * these blocking variants are never reached through it.
     */
    @Override public BigDecimal balance(final UUID player) { throw new UnsupportedOperationException("Use balanceAsync"); }
    @Override public EconomyResult withdraw(final UUID player, final BigDecimal amount) { throw new UnsupportedOperationException("Use withdrawAsync"); }
    @Override public EconomyResult deposit(final UUID player, final BigDecimal amount) { throw new UnsupportedOperationException("Use depositAsync"); }
}
