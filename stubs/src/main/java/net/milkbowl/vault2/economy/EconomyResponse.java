// Stand-in for VaultUnlocked's EconomyResponse (stubs/): the success flag VaultUnlockedProvider reads.
package net.milkbowl.vault2.economy;

public record EconomyResponse(boolean transactionSuccess) {}
