// Stand-in for the Bukkit API's ItemStack (stubs/): material, amount and a per-stack copy of its meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import stubserver.StubItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    /** The pre-1.13 data value is ignored. */
    @Deprecated public ItemStack(Material type, int amount, short damage) { this(type, amount); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Fixed at 64; Bukkit returns the material's own limit, such as 1 for tools.
     */
    public int getMaxStackSize() { return 64; }

    public boolean hasItemMeta() { return meta != null; }
    /** A copy; null for AIR. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta != null ? meta.clone() : new StubItemMeta(); }
    /**
     * Always true; Bukkit returns false when the meta cannot apply to this material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) { meta = itemMeta == null ? null : itemMeta.clone(); return true; }

    /** Same material and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }
    private ItemMeta metaOrEmpty() { return meta == null ? new StubItemMeta() : meta; }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, metaOrEmpty()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
