/*
 * Stands in when no external economy is usable: it reports itself unavailable under the id NONE,
 * answers every balance with zero, and fails withdrawals and deposits with a message instead of
 * throwing.
 */
package com.jallavik.parabanking.economy;

import java.math.BigDecimal;
import java.util.UUID;

/** Safe provider used until a compatible external economy is detected. */
public final class UnavailableEconomyProvider implements EconomyProvider {
    @Override public String id() { return "NONE"; }
    @Override public boolean available() { return false; }
    @Override public BigDecimal balance(final UUID player) { return BigDecimal.ZERO; }
    @Override public EconomyResult withdraw(final UUID player, final BigDecimal amount) { return EconomyResult.fail("No economy provider"); }
    @Override public EconomyResult deposit(final UUID player, final BigDecimal amount) { return EconomyResult.fail("No economy provider"); }
}
