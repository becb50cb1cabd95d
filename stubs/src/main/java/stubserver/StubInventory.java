// Stand-in for the Bukkit inventory implementation (stubs/): a titled array of item stacks with a holder.
package stubserver;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    protected InventoryHolder holder;
    public final String title;
    protected final ItemStack[] items;

    public StubInventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    /** The stored stack itself (changes to it show in the inventory), or null. */
    @Override public ItemStack getItem(int index) { return items[index]; }
    /** Stores a copy. */
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType() == Material.AIR ? null : item.clone(); }

    /** Slots addItem may fill. */
    protected int storageSize() { return items.length; }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // A null stack is skipped here, while Bukkit's addItem rejects a null element with an
            // exception.
            if (item == null || item.getType() == Material.AIR) continue;
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack current = items[s];
                if (current == null || !current.isSimilar(item) || current.getAmount() >= max) continue;
                int n = Math.min(amount, max - current.getAmount());
                current.setAmount(current.getAmount() + n);
                amount -= n;
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (items[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                items[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) { ItemStack rest = item.clone(); rest.setAmount(amount); left.put(i, rest); }
        }
        return left;
    }
}
