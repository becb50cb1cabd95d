/*
 * Adapts VaultUnlocked's vault2 Economy service to EconomyProvider through reflection, so this
 * code loads even when that API is absent. The constructor resolves the service and its methods
 * once and leaves service null on any failure. Every later call goes through invoke(), which
 * checks available() and the service's isEnabled() and turns each error into an
 * IllegalStateException thrown on the calling thread. Amounts and balances cross as BigDecimal in
 * both directions.
 */
package com.jallavik.parabanking.economy;

import com.jallavik.parabanking.account.Money;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Reflective bridge for VaultUnlocked's economy service. */
public final class VaultUnlockedProvider implements EconomyProvider {
    private final Plugin bridge;
    private Object service;
    private Method balance; private Method withdraw; private Method deposit; private Method enabled;

    public VaultUnlockedProvider(final Plugin bridge, final Logger log) {
        this.bridge = bridge;
        try {
            final Class<?> type = Class.forName("net.milkbowl.vault2.economy.Economy", true,
                bridge.getClass().getClassLoader());
            final RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);
            // A missing registration returns silently, as does a missing vault2 class in the first
            // catch, which lets EconomyManager fall back to the legacy hook; only other errors are
            // logged. The service is stored before the method lookups, so a later lookup failure
            // resets it to null through the catch.
            if (registration == null) return; this.service = registration.getProvider();
            // Prefers balance(String, UUID) and falls back to getBalance(String, UUID), so either
            // method name on the service is accepted.
            try { this.balance = type.getMethod("balance", String.class, UUID.class); }
            catch (final NoSuchMethodException ignored) { this.balance = type.getMethod("getBalance", String.class, UUID.class); }
            this.withdraw = type.getMethod("withdraw", String.class, UUID.class, BigDecimal.class);
            this.deposit = type.getMethod("deposit", String.class, UUID.class, BigDecimal.class);
            this.enabled = type.getMethod("isEnabled");
        } catch (final ClassNotFoundException absent) { this.service = null; }
        catch (final Exception | LinkageError e) { this.service = null; log.warning("VaultUnlocked native hook unavailable: " + e.getMessage()); }
    }

    @Override public String id() { return "VAULT_UNLOCKED"; }
    @Override public boolean available() { return this.service != null && this.bridge.isEnabled(); }

    private Object invoke(final Method method, final Object... args) {
        try {
            // The gate's own IllegalStateException is caught by the same handler, so a closed gate
            // and a failed call both surface as VaultUnlocked operation failed, with the real
            // cause attached.
            if (!available() || !Boolean.TRUE.equals(enabled.invoke(service))) throw new IllegalStateException("VaultUnlocked unavailable");
            return method.invoke(service, args);
        } catch (final Exception e) { throw new IllegalStateException("VaultUnlocked operation failed", e); }
    }

    @Override public BigDecimal balance(final UUID player) {
        // Passes the fixed string ParaBanking as the first argument. Only a non-negative
        // BigDecimal is accepted, and it is returned with its scale unchanged, unlike the Vault
        // and ExcellentEconomy paths, which round to cents.
        final Object result = invoke(balance, "ParaBanking", player);
        if (!(result instanceof BigDecimal value) || value.signum() < 0) throw new IllegalStateException("Invalid wallet balance");
        return value;
    }

    @Override public EconomyResult withdraw(final UUID player, final BigDecimal amount) { return operation(withdraw, player, amount); }
    @Override public EconomyResult deposit(final UUID player, final BigDecimal amount) { return operation(deposit, player, amount); }

    private EconomyResult operation(final Method method, final UUID player, final BigDecimal amount) {
        // The value returned by Money.requirePositive is what gets sent, and that check runs
        // before invoke(); the response is then read through its transactionSuccess() method, and
        // only a Boolean result is accepted.
        final Object response = invoke(method, "ParaBanking", player, Money.requirePositive(amount));
        try {
            if (response == null) throw new IllegalStateException("Null response");
            final Object result = response.getClass().getMethod("transactionSuccess").invoke(response);
            if (!(result instanceof Boolean)) throw new IllegalStateException("Invalid transaction result");
            return (Boolean) result ? EconomyResult.ok() : EconomyResult.fail("VaultUnlocked provider rejected operation");
        } catch (final ReflectiveOperationException e) { throw new IllegalStateException("Unsupported VaultUnlocked response", e); }
    }
}
