// Stand-in for the Bukkit item meta implementation (stubs/): display name, lore and flags, compared by value.
package stubserver;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only a display name, lore and item flags, unlike Bukkit's item meta, which also carries
 * enchantments, attributes and persistent data; equals and hashCode therefore compare just these
 * three.
 */
public class StubItemMeta implements ItemMeta {
    private String name;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public String getDisplayName() { return name == null ? "" : name; }
    @Override public void setDisplayName(String value) { name = value == null || value.isEmpty() ? null : value; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> value) { lore = value == null || value.isEmpty() ? null : new ArrayList<>(value); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    @Override public StubItemMeta clone() {
        StubItemMeta copy = new StubItemMeta();
        copy.name = name;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.flags = EnumSet.copyOf(flags);
        return copy;
    }
    @Override public boolean equals(Object o) {
        return o instanceof StubItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && flags.equals(m.flags);
    }
    @Override public int hashCode() { return Objects.hash(name, lore, flags); }
    @Override public String toString() { return "meta{name=" + name + ", lore=" + lore + ", flags=" + flags + "}"; }
}
