// Stand-in for an economy plugin's player balances (stubs/): one in-memory wallet per player UUID,
// shared by the Vault, VaultUnlocked and ExcellentEconomy stand-ins (stubserver.StandInPlugins).
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WalletBook {
    private final Map<UUID, BigDecimal> balances = new HashMap<>();
    private boolean failNext;

    public synchronized BigDecimal balance(UUID player) { return balances.getOrDefault(player, BigDecimal.ZERO.setScale(2)); }
    /** Kept to the cent, as the currency's precision. */
    public synchronized void set(UUID player, BigDecimal amount) { balances.put(player, amount.setScale(2, RoundingMode.HALF_EVEN)); }

    public synchronized boolean deposit(UUID player, BigDecimal amount) {
        set(player, balance(player).add(amount));
        return !failed();
    }

    /** False (nothing taken) when the amount is more than the balance. */
    public synchronized boolean withdraw(UUID player, BigDecimal amount) {
        if (balance(player).compareTo(amount) < 0) return false;
        set(player, balance(player).subtract(amount));
        return !failed();
    }

    /** Tests only: the next deposit or withdraw moves the money, then reports failure. */
    public synchronized void failNext() { failNext = true; }

    private boolean failed() { boolean f = failNext; failNext = false; return f; }
}
