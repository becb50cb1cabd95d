// Stand-in for the Bukkit player inventory implementation (stubs/): 41 slots, 0-35 storage, held slot 0.
package stubserver;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StubPlayerInventory extends StubInventory implements PlayerInventory {
    /**
     * Fixed at 0, unlike Bukkit's selectable hotbar slot.
     */
    public final int heldSlot = 0;

    StubPlayerInventory() { super(null, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
    void setHolder(HumanEntity owner) { holder = owner; }

    /** Never null: AIR when the hand is empty. */
    @Override public ItemStack getItemInMainHand() { ItemStack held = getItem(heldSlot); return held == null ? new ItemStack(Material.AIR) : held; }
}
