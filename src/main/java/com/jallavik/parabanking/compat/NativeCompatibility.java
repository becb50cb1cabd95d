/*
 * Wraps Bukkit calls that differ across server versions: most helpers look up the newer method by
 * reflection and fall back to the older call or legacy text when it is missing. RichText values
 * are sent as components when a method accepting their componentType exists, and as legacy strings
 * otherwise. The major and minor numbers parsed from the Bukkit version string decide whether
 * pre-1.13 material names and colour data values are used.
 */
package com.jallavik.parabanking.compat;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings({"deprecation", "unchecked"})
public final class NativeCompatibility {
    private NativeCompatibility() {}

    public static ItemStack held(Player player) {
        try {
            // Looked up by reflection; if getItemInMainHand cannot be found or called, the
            // deprecated getItemInHand is used instead.
            return (ItemStack) PlayerInventory.class.getMethod("getItemInMainHand").invoke(player.getInventory());
        } catch (ReflectiveOperationException ignored) {
            return player.getItemInHand();
        }
    }

    /** Returns the Bukkit version prefix before the first dash. */
    public static String version() {
        // For example "1.8.8-R0.1-SNAPSHOT" gives "1.8.8".
        return Bukkit.getBukkitVersion().split("-", 2)[0];
    }

    public static boolean oldMaterials() {
        String[] parts = version().split("\\.");
        // "1.12.2" gives true and "1.20.4" gives false; a non-numeric part or a version with no
        // minor number is treated as modern and returns false.
        try { return Integer.parseInt(parts[0]) == 1 && Integer.parseInt(parts[1]) < 13; }
        catch (Exception ignored) { return false; }
    }

    public static Collection<Player> onlinePlayers() {
        try {
            // Invoked with null because the method is static; the result may be a collection or a
            // player array, depending on which method signature the server provides.
            Object result = Bukkit.class.getMethod("getOnlinePlayers").invoke(null);
            if (result instanceof Collection) {
                List<Player> players = new ArrayList<Player>();
                // Copies into a new list, casting each element to Player.
                for (Object player : (Collection<?>) result) players.add((Player) player);
                return players;
            }
            if (result instanceof Player[]) return Arrays.asList((Player[]) result);
            throw new IllegalStateException("Unknown online-player API");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Online player lookup failed", error);
        }
    }

    // getTopInventory is called reflectively. Any lookup failure becomes an IllegalStateException.
    public static Inventory top(Object view) {
        try { return (Inventory) Class.forName("org.bukkit.inventory.InventoryView").getMethod("getTopInventory").invoke(view); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException("Inventory view lookup failed", error); }
    }

    public static Inventory inventory(InventoryHolder holder, int size, RichText title) {
        if (title.component != null) {
            // If no createInventory overload takes the component type, the legacy string title
            // below is used instead.
            try { return (Inventory) Bukkit.class.getMethod("createInventory", InventoryHolder.class, int.class, title.componentType).invoke(null, holder, size, title.component); }
            catch (ReflectiveOperationException ignored) {}
        }
        String value = title.legacy;
        // Titles longer than 32 characters are cut on old servers, and a trailing § left by the
        // cut is dropped so no colour code is left broken.
        if (oldMaterials() && value.length() > 32) value = value.substring(0, 32);
        if (value.endsWith("§")) value = value.substring(0, value.length() - 1);
        return Bukkit.createInventory(holder, size, value);
    }

    public static void send(CommandSender sender, RichText text) {
        if (text.component != null) {
            try { CommandSender.class.getMethod("sendMessage", text.componentType).invoke(sender, text.component); return; }
            catch (ReflectiveOperationException ignored) {}
        }
        sender.sendMessage(text.legacy);
    }

    public static void decorate(ItemMeta meta, RichText name, List<RichText> lore) {
        boolean nativeName = false, nativeLore = false;
        if (name.component != null) try { ItemMeta.class.getMethod("displayName", name.componentType).invoke(meta, name.component); nativeName = true; } catch (ReflectiveOperationException ignored) {}
        if (!nativeName) meta.setDisplayName(name.legacy);
        // Component lore is tried only when the name has a component, so the lore follows the
        // name's format.
        if (name.component != null) {
            try {
                List<Object> lines = new ArrayList<Object>();
                for (RichText line : lore) lines.add(line.component);
                ItemMeta.class.getMethod("lore", List.class).invoke(meta, lines); nativeLore = true;
            } catch (ReflectiveOperationException ignored) {}
        }
        if (!nativeLore) {
            List<String> lines = new ArrayList<String>();
            for (RichText line : lore) lines.add(line.legacy);
            meta.setLore(lines);
        }
        // ItemFlag is built reflectively as a two-element array; LinkageError is also ignored, so
        // servers without ItemFlag simply skip hiding attributes and enchants.
        try {
            Class<?> type = Class.forName("org.bukkit.inventory.ItemFlag");
            Object flags = Array.newInstance(type, 2);
            Object attributes = Enum.valueOf((Class) type, "HIDE_ATTRIBUTES"), enchants = Enum.valueOf((Class) type, "HIDE_ENCHANTS");
            Array.set(flags, 0, attributes); Array.set(flags, 1, enchants);
            ItemMeta.class.getMethod("addItemFlags", flags.getClass()).invoke(meta, flags);
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }

    /**
     * Converts modern material names to data-value pairs on pre-1.13 servers.
     * Unknown entries fall back to the supplied material rather than failing configuration.
     */
    public static ItemStack icon(String configured, Material fallback) {
        String name = configured.toUpperCase(Locale.ROOT);
        short data = 0;
        if (oldMaterials()) {
            // For example "RED_STAINED_GLASS_PANE" becomes STAINED_GLASS_PANE with data 14.
            if (name.endsWith("_STAINED_GLASS_PANE")) { data = colour(name); name = "STAINED_GLASS_PANE"; }
            else if (name.endsWith("_CONCRETE") || name.endsWith("_TERRACOTTA")) { data = colour(name); name = "STAINED_CLAY"; }
            else if (name.equals("WRITABLE_BOOK")) name = "BOOK_AND_QUILL";
            else if (name.equals("GLASS_PANE")) name = "THIN_GLASS";
        }
        Material material = Material.matchMaterial(name);
        // AIR counts as no match, so a blank or air entry still gives a visible item.
        if (material == null || material == Material.AIR) material = fallback;
        // Data 0 gives a plain stack, so white and unknown colours use the default data value.
        return data == 0 || !oldMaterials() ? new ItemStack(material) : new ItemStack(material, 1, data);
    }

    private static short colour(String name) {
        String[] colours = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};
        // Needs the name to start with a colour followed by "_"; for example "LIGHT_GRAY_CONCRETE"
        // matches index 8, and an unmatched name returns 0, the same value as white.
        for (short i = 0; i < colours.length; i++) if (name.startsWith(colours[i] + "_")) return i;
        return 0;
    }
}
