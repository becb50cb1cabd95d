// Stand-in for the Bukkit API's ItemMeta (stubs/): display name, lore and flags; implemented by stubserver.StubItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    /** A copy, or null when there is none. */
    List<String> getLore();
    void setLore(List<String> lore);
    void addItemFlags(ItemFlag... flags);
    ItemMeta clone();
}
