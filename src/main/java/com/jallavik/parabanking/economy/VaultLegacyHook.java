/*
 * Looks up the legacy Vault Economy service and wraps it in a VaultEconomyProvider, returning null
 * when no service is registered or the Vault classes fail to link.
 */
package com.jallavik.parabanking.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Isolates the compile-time legacy Vault dependency behind dynamic provider detection. */
final class VaultLegacyHook {
    static EconomyProvider create(final String id) {
        try {
            final RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : new VaultEconomyProvider(registration.getProvider(), id);
        } catch (final LinkageError absent) { return null; }
    }
}
