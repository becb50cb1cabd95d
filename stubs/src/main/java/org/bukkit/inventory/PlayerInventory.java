// Stand-in for the Bukkit API's PlayerInventory (stubs/): 36 storage slots, 4 armour, off hand (41).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    @Override HumanEntity getHolder();
}
