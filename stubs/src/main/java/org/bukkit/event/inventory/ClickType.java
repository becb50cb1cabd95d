// Stand-in for the Bukkit API's ClickType (stubs/).
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT;

    public boolean isShiftClick() { return this == SHIFT_LEFT; }
}
