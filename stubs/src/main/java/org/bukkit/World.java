// Stand-in for the Bukkit API's World (stubs/): implemented by stubserver.StubWorld.
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Block;

public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    boolean isChunkLoaded(int x, int z);
}
