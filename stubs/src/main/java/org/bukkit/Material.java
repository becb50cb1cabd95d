// Stand-in for the Bukkit API's Material (stubs/): the modern names the project and its tests use
// (menu icons, ATM blocks, item fallbacks); every item stacks to 64 here.
package org.bukkit;

import java.util.Locale;

/**
 * Other names give null from matchMaterial; Bukkit knows every material.
 */
public enum Material {
    AIR, GLASS, GLASS_PANE, PAPER, BOOK, WRITABLE_BOOK, NAME_TAG, CLOCK, COMPARATOR, ARROW, BARRIER, HOPPER, CHEST, ENDER_CHEST,
    PLAYER_HEAD, ICE, IRON_BARS, REDSTONE, STONE, GOLD_NUGGET, GOLD_INGOT, IRON_INGOT, DIAMOND, EMERALD,
    IRON_BLOCK, GOLD_BLOCK, EMERALD_BLOCK, LODESTONE,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    LIME_CONCRETE, RED_CONCRETE, YELLOW_CONCRETE;

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try { return valueOf(filtered); } catch (IllegalArgumentException e) { return null; }
    }
}
