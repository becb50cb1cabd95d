/*
 * Picks the external economy backend that the plugin uses and hands it out through provider().
 * detect() reads the economy config section and turns either one forced provider id or the
 * priority list into candidates via create(). It publishes the first candidate whose available()
 * is true; otherwise callers get an UnavailableEconomyProvider. provider() returns a real backend
 * only after detect() has run, and detect() can be run again to re-select.
 */
package com.jallavik.parabanking.economy;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects the first available economy provider in the configured priority order.
 */
public final class EconomyManager {
    private final JavaPlugin plugin;
    /**
     * Starts as the placeholder so provider() returns a non-null object even before detect() runs;
     * it is volatile because detect() replaces it as a single reference.
     */
    private volatile EconomyProvider selected = new UnavailableEconomyProvider();

    public EconomyManager(final JavaPlugin plugin) { this.plugin = plugin; }

    /** Detects and stores the highest-priority available provider. */
    public void detect() {
        final FileConfiguration config = plugin.getConfig();
        final String requested = config.getString("economy.provider", "AUTO").toUpperCase(Locale.ROOT);
        List<String> priority = config.getStringList("economy.priority");
        // Any value other than AUTO replaces the whole priority list: provider: vault gives the
        // one-entry list [VAULT], and economy.priority is ignored.
        if (!requested.equals("AUTO")) priority = Collections.singletonList(requested);
        // Starts from the placeholder so a second detect() cannot keep a provider that has since
        // become unavailable; it is stored once, so callers keep the old provider until then.
        EconomyProvider next = new UnavailableEconomyProvider();
        // Entries are tried in list order and each is uppercased, so vault and VAULT reach the
        // same case in create(); an empty list, or one where nothing is available, leaves next as
        // the placeholder.
        for (final String configured : priority) {
            final EconomyProvider candidate = create(configured.toUpperCase(Locale.ROOT));
            if (candidate != null && candidate.available()) { next = candidate; break; }
        }
        selected = next;
        plugin.getLogger().info("Economy provider selected: " + selected.id());
        // The selection is stored and logged before this check, so even when it throws, provider()
        // already returns the unavailable placeholder.
        if (!selected.available() && config.getBoolean("economy.fail-if-unavailable", false)) {
            throw new IllegalStateException("No compatible economy provider is available");
        }
    }

    /**
     * Returns null when the backing plugin is missing, disabled or unknown; a non-null result may
     * still report unavailable, which detect() treats the same way.
     */
    private EconomyProvider create(final String id) {
        final PluginManager plugins = Bukkit.getPluginManager();
        switch (id) {
            case "EXCELLENT_ECONOMY" -> {
                final Plugin excellent = plugins.getPlugin("ExcellentEconomy");
                return excellent == null || !excellent.isEnabled() ? null : new ExcellentEconomyProvider(excellent,
                    plugin.getConfig().getString("economy.excellent-economy.currency-id", "money"), plugin.getLogger());
            }
            case "VAULT_UNLOCKED" -> {
                Plugin bridge = plugins.getPlugin("VaultUnlocked");
                // A server running classic Vault is also probed here for the newer API.
                if (bridge == null) bridge = plugins.getPlugin("Vault");
                if (bridge == null || !bridge.isEnabled()) return null;
                final VaultUnlockedProvider modern = new VaultUnlockedProvider(bridge, plugin.getLogger());
                // If the native vault2 service can't be used but the bridge is VaultUnlocked by
                // name or exposes the vault2 Economy class, the legacy Vault service is wrapped
                // instead and still reported under the VAULT_UNLOCKED id; plain Vault without that
                // class gives null.
                if (modern.available()) return modern;
                boolean unlocked = bridge.getName().equals("VaultUnlocked");
                // Loads the class without initializing it, only to test whether the bridge's class
                // loader can see it; any failure leaves unlocked as the name check set it.
                try { Class.forName("net.milkbowl.vault2.economy.Economy", false, bridge.getClass().getClassLoader()); unlocked = true; }
                catch (final ClassNotFoundException | LinkageError | RuntimeException ignored) { }
                return unlocked ? VaultLegacyHook.create("VAULT_UNLOCKED") : null;
            }
            case "VAULT" -> {
                return plugins.isPluginEnabled("Vault") ? VaultLegacyHook.create("VAULT") : null;
            }
            default -> { plugin.getLogger().warning("Unknown economy provider configured: " + id); return null; }
        }
    }

    /** @return the currently selected provider */
    public EconomyProvider provider() { return selected; }
}
