/*
 * Immutable record of one ATM: its block position and material, owner, card and fee settings, and
 * running totals of uses and collected fees.
 */
package com.jallavik.parabanking.atm;

import java.math.BigDecimal;
import java.util.UUID;

public final class Atm {
  public final UUID id, world, owner;
  public final String name, material;
  public final int x, y, z;
  public final boolean enabled, requireCard;
  public final BigDecimal fee, maximum, fees;
  public final long uses;
  public Atm(UUID id, String name, UUID world, int x, int y, int z, String material, UUID owner,
      boolean enabled, boolean requireCard, BigDecimal fee, BigDecimal maximum, long uses,
      BigDecimal fees) {
    this.id = id;
    this.name = name;
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
    this.material = material;
    this.owner = owner;
    this.enabled = enabled;
    this.requireCard = requireCard;
    this.fee = fee;
    this.maximum = maximum;
    this.uses = uses;
    this.fees = fees;
  }

  /**
   * Key format world-uuid:x:y:z, which AtmService.key rebuilds from a block; both must match for a
   * clicked block to find its ATM.
   */
  public String location() {
    return world + ":" + x + ":" + y + ":" + z;
  }
}
