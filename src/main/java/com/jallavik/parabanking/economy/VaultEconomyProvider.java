/*
 * Wraps a legacy Vault Economy service and works on each player's default currency through
 * Bukkit's offline-player lookup. Every call runs synchronously on the calling thread; the
 * interface's async defaults only wrap the result in a completed future.
 */
package com.jallavik.parabanking.economy;

import com.jallavik.parabanking.account.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;

/** Vault-compatible provider for default-currency operations. */
public final class VaultEconomyProvider implements EconomyProvider {
    private final Economy economy;
    private final String id;
    private final String journal;

    public VaultEconomyProvider(final Economy economy, final String id) {
        this.economy = economy; this.id = id;
        // Built once from the id and the economy's reported name, followed by
        // default-currency/default-world, recording that only the default currency and world are
        // used.
        this.journal = id + ":" + economy.getName() + ":default-currency/default-world";
    }

    @Override public String id() { return this.id; }
    @Override public String journalIdentity() { return this.journal; }
    @Override public boolean available() { return this.economy != null && this.economy.isEnabled(); }

    @Override public BigDecimal balance(final UUID player) {
        final double value = this.economy.getBalance(Bukkit.getOfflinePlayer(player));
        // A NaN, infinite or negative balance throws rather than being rounded; valid values are
        // rounded to cents with HALF_EVEN, so 10.005 becomes 10.00.
        if (!Double.isFinite(value) || value < 0D) throw new IllegalStateException("Invalid Vault balance");
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN);
    }

    @Override public EconomyResult withdraw(final UUID player, final BigDecimal amount) {
        Money.requirePositive(amount);
        final EconomyResponse r = this.economy.withdrawPlayer(Bukkit.getOfflinePlayer(player), amount.doubleValue());
        if (r == null) throw new IllegalStateException("Null Vault response");
        // Vault's success flag and message are copied as they are; a null error message becomes
        // the empty string, so this path never passes null text.
        return new EconomyResult(r.transactionSuccess(), r.errorMessage == null ? "" : r.errorMessage);
    }

    @Override public EconomyResult deposit(final UUID player, final BigDecimal amount) {
        Money.requirePositive(amount);
        final EconomyResponse r = this.economy.depositPlayer(Bukkit.getOfflinePlayer(player), amount.doubleValue());
        if (r == null) throw new IllegalStateException("Null Vault response");
        return new EconomyResult(r.transactionSuccess(), r.errorMessage == null ? "" : r.errorMessage);
    }
}
