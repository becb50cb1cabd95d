// Stand-in for VaultUnlocked's economy service (stubs/): the calls VaultUnlockedProvider makes by reflection.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

public interface Economy {
    boolean isEnabled();
    BigDecimal balance(String pluginName, UUID player);
    EconomyResponse withdraw(String pluginName, UUID player, BigDecimal amount);
    EconomyResponse deposit(String pluginName, UUID player, BigDecimal amount);
}
