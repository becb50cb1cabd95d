// Stand-in for the Bukkit API's ItemFlag (stubs/).
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES }
