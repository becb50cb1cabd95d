// Stand-in for the Bukkit API's Block (stubs/): implemented by stubserver.StubWorld.StubBlock.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    void setType(Material type);
}
