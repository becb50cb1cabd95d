// Stand-ins for the server plugins ParaBanking reaches (stubs/), registered and enabled by
// StubServer.addBuiltins() before the plugin jar loads, as a server enables soft dependencies:
// - Vault: registers a net.milkbowl.vault.economy.Economy service on the server's WalletBook.
// - VaultUnlocked: registers a net.milkbowl.vault2.economy.Economy service on the same wallets.
// - ExcellentEconomy: registers the ExcellentEconomyAPI service (currency "money") on the same wallets.
// - PlaceholderAPI: the plugin; expansions register in StubServer.expansions; replace() fills in placeholders.
// - Citizens: an NPC registry (CitizensAPI) kept in plugins/Citizens/saves.yml.
// - DecentHolograms: the hologram API (DHAPI, DecentHologramsAPI) kept in plugins/DecentHolograms/holograms.yml.
package stubserver;

import eu.decentsoftware.holograms.api.DecentHologramsAPI;
import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

public final class StandInPlugins {
    private StandInPlugins() {}

    private static WalletBook wallets(JavaPlugin plugin) { return ((StubServer) plugin.getServer()).wallets; }

    public static final class Vault extends JavaPlugin {
        @Override public void onEnable() {
            WalletBook book = wallets(this);
            // Real Vault registers an Economy service only through its hooks for economy plugins
            // it finds installed; this Vault always registers one, backed by the server's
            // WalletBook, and needs no economy plugin at all.
            getServer().getServicesManager().register(net.milkbowl.vault.economy.Economy.class, new net.milkbowl.vault.economy.Economy() {
                @Override public String getName() { return "WalletBook"; }
                @Override public boolean isEnabled() { return Vault.this.isEnabled(); }
                @Override public double getBalance(OfflinePlayer p) { return book.balance(p.getUniqueId()).doubleValue(); }
                @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) { return response(book.withdraw(p.getUniqueId(), BigDecimal.valueOf(amount))); }
                @Override public EconomyResponse depositPlayer(OfflinePlayer p, double amount) { return response(book.deposit(p.getUniqueId(), BigDecimal.valueOf(amount))); }
                private EconomyResponse response(boolean ok) {
                    return new EconomyResponse(ok ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE, ok ? null : "Wallet operation refused");
                }
            }, this, ServicePriority.Normal);
        }
    }

    public static final class VaultUnlocked extends JavaPlugin {
        @Override public void onEnable() {
            WalletBook book = wallets(this);
            getServer().getServicesManager().register(net.milkbowl.vault2.economy.Economy.class, new net.milkbowl.vault2.economy.Economy() {
                @Override public boolean isEnabled() { return VaultUnlocked.this.isEnabled(); }
                @Override public BigDecimal balance(String pluginName, UUID player) { return book.balance(player); }
                @Override public net.milkbowl.vault2.economy.EconomyResponse withdraw(String pluginName, UUID player, BigDecimal amount) { return new net.milkbowl.vault2.economy.EconomyResponse(book.withdraw(player, amount)); }
                @Override public net.milkbowl.vault2.economy.EconomyResponse deposit(String pluginName, UUID player, BigDecimal amount) { return new net.milkbowl.vault2.economy.EconomyResponse(book.deposit(player, amount)); }
            }, this, ServicePriority.Normal);
        }
    }

    public static final class ExcellentEconomy extends JavaPlugin {
        @Override public void onEnable() {
            WalletBook book = wallets(this);
            getServer().getServicesManager().register(ExcellentEconomyAPI.class, new ExcellentEconomyAPI() {
                @Override public boolean canPerformOperations() { return ExcellentEconomy.this.isEnabled(); }
                @Override public boolean hasCurrency(String currency) { return currency.equals("money"); }
                @Override public CompletableFuture<Double> getBalanceAsync(UUID player, String currency) { return async(currency, () -> book.balance(player).doubleValue()); }
                @Override public CompletableFuture<Result> withdrawAsync(UUID player, String currency, double amount) { return async(currency, () -> new Result(book.withdraw(player, BigDecimal.valueOf(amount)))); }
                @Override public CompletableFuture<Result> depositAsync(UUID player, String currency, double amount) { return async(currency, () -> new Result(book.deposit(player, BigDecimal.valueOf(amount)))); }
                private <T> CompletableFuture<T> async(String currency, java.util.function.Supplier<T> work) {
                    return CompletableFuture.supplyAsync(() -> {
                        if (!hasCurrency(currency)) throw new IllegalArgumentException("Unknown currency " + currency);
                        return work.get();
                    });
                }
            }, this, ServicePriority.Normal);
        }
    }

    public static final class PlaceholderAPI extends JavaPlugin {
        private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

        /** The text with each %identifier_params% answered by that expansion's onRequest (left as is when it has no answer). */
        public static String replace(StubServer server, OfflinePlayer player, String text) {
            Matcher m = PLACEHOLDER.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                PlaceholderExpansion expansion = server.expansions.get(m.group(1).toLowerCase(Locale.ROOT));
                String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
            }
            return m.appendTail(out).toString();
        }
    }

    public static final class Citizens extends JavaPlugin {
        @Override public void onEnable() { CitizensAPI.setNPCRegistry(new NPCRegistry(new File(getDataFolder(), "saves.yml"), ((StubServer) getServer()).world)); }
        @Override public void onDisable() { CitizensAPI.setNPCRegistry(null); }
    }

    public static final class DecentHolograms extends JavaPlugin {
        @Override public void onEnable() { DecentHologramsAPI.enable(new File(getDataFolder(), "holograms.yml")); }
        @Override public void onDisable() { DecentHologramsAPI.enable(null); }
    }
}
