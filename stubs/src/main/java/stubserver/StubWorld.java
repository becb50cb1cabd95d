// Stand-in for the Bukkit world implementation (stubs/): a block type per x, y, z (AIR by default); every chunk is loaded.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Stores block types in a map keyed by x, y, z, so unset blocks read as AIR and setting AIR
 * removes the entry; unlike a server, every chunk reports loaded.
 */
public class StubWorld implements World {
    private final String name;
    private final UUID uid;
    final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public StubWorld(String name) { this.name = name; this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StubBlock(x, y, z); }
    @Override public String toString() { return "StubWorld{" + name + "}"; }

    private final class StubBlock implements Block {
        private final int x, y, z;
        StubBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        @Override public World getWorld() { return StubWorld.this; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Material getType() { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }
        @Override public void setType(Material type) { if (type == Material.AIR) blocks.remove(List.of(x, y, z)); else blocks.put(List.of(x, y, z), type); }
        @Override public boolean equals(Object o) { return o instanceof StubBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return Objects.hash(name, x, y, z); }
        @Override public String toString() { return "Block{" + name + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
    }
}
